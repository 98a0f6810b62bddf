/*
 * Main chat list screen. On every creation it adds the chat list fragment if none was restored,
 * then checks the registration flag in default preferences. If registration has not happened, it
 * starts registration and finishes. Otherwise it opens the database in a background task, starts
 * the push subscription if needed and migrates stored files. Storage permission is requested in
 * onStart, and a flag that survives recreation prevents a second request while the system dialog
 * is open. The XMPP service connection is bound in onResume only once permission is granted and is
 * unbound in onPause. A new chat goes through the contact list, whose result opens the message
 * list.
 */
package ch.elletia.ajoy;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import ch.elletia.ajoy.fcm.FcmHelper;
import ch.elletia.ajoy.group.NewGroupActivity;
import ch.elletia.ajoy.registration.RegisterNumberActivity;
import ch.elletia.ajoy.settings.SettingsActivity;
import ch.elletia.ajoy.storage.database.DatabaseHelper;
import ch.elletia.ajoy.utilities.StorageHelper;
import ch.elletia.ajoy.utilities.SystemHelper;
import ch.elletia.ajoy.xmpp.service.XmppServiceConnection;

import java.lang.ref.WeakReference;

public class ChatListActivity extends AppCompatActivity
{
	private static final String LOG_TAG = "ChatListActivity";

	/**
	 * Bundle key under which m_isPermissionSysDlgOpen survives activity recreation.
	 */
	private static final String KEY_PERMISSION_DLG_OPEN_ID = "KEY_PERMISSION_DLG_OPEN_ID";
	private static final String[] PERMISSION_STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

	/**
	 * Request code matched in onRequestPermissionsResult to recognise the storage request.
	 */
	private static final int REQUEST_STORAGE = 0;

	private XmppServiceConnection m_serviceConnection = null;
	/**
	 * True from requestStoragePermission until the permission result arrives. While it is true,
	 * onStart does not issue a second request.
	 */
	private boolean m_isPermissionSysDlgOpen = false;
	/**
	 * Explanation dialog shown after a denial; null when none is showing.
	 */
	private AlertDialog m_PermissionInfoDlg = null;


	/**
	 * Registered in a field initializer because registerForActivityResult must be called before
	 * the activity reaches the STARTED state.
	 */
	private final ActivityResultLauncher<Intent> contactListActivityResultLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			result -> {
				if (result.getResultCode() == Activity.RESULT_OK) {
					Intent data = result.getData();
					long chatId = data.getLongExtra("ChatId", -1L);
					String number = data.getStringExtra("Number");
					String name = data.getStringExtra("Name");
					// Not validated below; -1 (absent) is passed on to MessageListActivity as is.
					Long jabberNumId = data.getLongExtra("JabberNumId", -1L);

					// Opens the chat only when a chat id came back and both name and number are
					// non-empty. Any other result is ignored silently.
					if (chatId != -1L && name != null && !name.isEmpty() && number != null && !number.isEmpty()) {
						// Start MessageListActivity
						Intent intent = new Intent(this, MessageListActivity.class);
						intent.putExtra("ChatId", chatId);
						intent.putExtra("Name", name);
						intent.putExtra("Number", number);
						intent.putExtra("JabberNumId", jabberNumId);
						startActivity(intent);
					}
				}
	});

	public void startNewChat() {
		Intent intent = new Intent(this, ContactListActivity.class);
		contactListActivityResultLauncher.launch(intent);
	}

	public void createNewGroup() {
		Intent intent = new Intent(this, NewGroupActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Created once per activity instance; onResume and onPause bind and unbind it repeatedly.
		m_serviceConnection = new XmppServiceConnection(this, null);

		m_isPermissionSysDlgOpen = false;
		m_PermissionInfoDlg = null;

		// setup action bar
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setIcon(R.drawable.ic_launcher);

		// setup layout
		setContentView(R.layout.activity_chat_list_container);

		// restore some settings
		if (savedInstanceState == null)
		{
			// Added only on first creation; after recreation the fragment manager restores the
			// existing fragment, and adding it again would stack a duplicate.
			Fragment chatListFragment = new ChatListFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.containerChatListActivity, chatListFragment).commit();
		}
		else
		{
			// Restores whether the system permission dialog was open, so the recreated activity
			// does not request again in onStart.
			m_isPermissionSysDlgOpen = savedInstanceState.getBoolean(KEY_PERMISSION_DLG_OPEN_ID);
		}

		// check registration
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		boolean isRegistered = sharedPreferences.getBoolean(AJoyApplication.REGISTRATION_DONE_KEY, false);
		// An unregistered user goes to registration, and database opening, push setup and file
		// migration are all skipped.
		if (!isRegistered)
		{
			// start registration process
			startActivity(new Intent(this, RegisterNumberActivity.class));

			// close this activity
			finish();
		}
		else
		{
			// init database with progress dialog
			DatabaseProgressTask databaseProgressTask = new DatabaseProgressTask(this);
			// Opens the database off the UI thread; a progress dialog appears only if opening is
			// slow.
			databaseProgressTask.execute();

			// check google FCM
			if (FcmHelper.checkPlayServices(this))
			{
				// The subscription starts only when it is not yet recorded as done, so later
				// launches skip it.
				if (!FcmHelper.isPushSubscriptionDone(this))
				{
					FcmHelper.subscribePushInBackground(this);
				}
			}
			else
			{
				Log.e(LOG_TAG, "No valid Google Play Services APK found.");
			}

			// migrate files
			StorageHelper.migrateLegacyExternalStorageData(this);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putBoolean(KEY_PERMISSION_DLG_OPEN_ID, m_isPermissionSysDlgOpen);

		// Dismissed to avoid leaking its window. After recreation the flag is false, so onStart
		// requests the permission again instead of restoring this dialog.
		if (m_PermissionInfoDlg != null)
			m_PermissionInfoDlg.dismiss();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.activity_chat_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == R.id.menuChatListSettings)
		{
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);

			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onStart() 
	{
		Log.v(LOG_TAG, "onStart");

		super.onStart();

		// Skipped while the system dialog is open, which prevents stacked requests.
		if (!hasStoragePermission() && !m_isPermissionSysDlgOpen)
		{
			requestStoragePermission();
		}

		FcmHelper.checkPlayServices(this);
	}

	@Override
	protected void onResume()
	{
		Log.v(LOG_TAG, "onResume");

		super.onResume();

		// check battery saver mode
		if (SystemHelper.handleBatterySaverMode(this))
			return;

		// Reached only when the battery saver handling returned false. Without permission, binding
		// waits for a later resume after the grant.
		if (hasStoragePermission()) // do binding only when permission has been granted
		{
			m_serviceConnection.bindService();
		}
	}

	@Override
	protected void onPause()
	{
		Log.v(LOG_TAG, "onPause");

		super.onPause();

		// Runs on every pause, including pauses after an onResume that did not bind.
		m_serviceConnection.unbindService();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Any permission result means the system dialog has closed.
		m_isPermissionSysDlgOpen = false;

		if (requestCode == REQUEST_STORAGE)
		{
			// Request for storage permission.
			if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED)
			{
				// Permission has been denied.
				String message = getResources().getString(R.string.permission_storage_info);
				// An empty result or a denial shows the explanation, and OK requests again, so
				// this loop repeats until permission is granted.
				m_PermissionInfoDlg = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.button_ok, (dialog, which) -> {
					// Info dialog has been acknowledged. Request the permission again.
					m_PermissionInfoDlg = null;
					requestStoragePermission();
				}).create();
				m_PermissionInfoDlg.show();
			}
		}
	}


	private boolean hasStoragePermission()
	{
		// Check if the Storage permission has already been granted
		int permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission == PackageManager.PERMISSION_GRANTED)
		{
			return true;
		}

		return false;
	}

	private void requestStoragePermission()
	{
		// no rationale needed

		// Permission has not been granted yet. Request it directly.
		ActivityCompat.requestPermissions(this, PERMISSION_STORAGE, REQUEST_STORAGE);
		// Set after the request is issued and cleared in onRequestPermissionsResult.
		m_isPermissionSysDlgOpen = true;
	}


	/**
	 * Progress task Dialog to show update from database.
	 */
	private static final class DatabaseProgressTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * The dialog appears only if opening takes longer than 200 ms; faster opens show nothing.
		 */
		private static final int TIMER_DELAY_MS = 200;

		/**
		 * Weak so the task does not keep a finished activity alive; each use checks get() for
		 * null.
		 */
		private final WeakReference<Activity> m_refActivity;

		/**
		 * Stays null unless the delayed runnable fired before the task finished.
		 */
		private ProgressDialog progressDialog;

		/**
		 * Created without a looper argument, so it uses the looper of the constructing thread.
		 * Because the task is built in onCreate, the runnable runs on the UI thread.
		 */
		private final Handler m_timerDelayHandler;
		private final Runnable m_timerDelayRunnable;

		DatabaseProgressTask(Activity activity)
		{
			m_refActivity = new WeakReference<>(activity);

			progressDialog = null;

			m_timerDelayHandler = new Handler();
			// Orientation is locked before the dialog shows, so a rotation does not recreate the
			// activity underneath the dialog.
			m_timerDelayRunnable = () -> {
				if (m_refActivity.get() != null)
				{
					lockOrientation(true);

					String text = m_refActivity.get().getResources().getString(R.string.database_update_info);
					progressDialog = ProgressDialog.show(m_refActivity.get(), null, text, true, false);
				}
			};
		}

		@Override
		protected void onPreExecute()
		{
			m_timerDelayHandler.postDelayed(m_timerDelayRunnable, TIMER_DELAY_MS);
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// Opening the database here is the slow work the dialog covers.
			if (m_refActivity.get() != null)
			{
				// open the database
				DatabaseHelper.getDatabase(m_refActivity.get());
			}

			return null;
		}

		@Override
		protected void onPostExecute(final Void data)
		{
			// clean up
			m_timerDelayHandler.removeCallbacks(m_timerDelayRunnable);

			// If the runnable never ran, there is no dialog and orientation was never locked, so
			// nothing is undone.
			if (progressDialog != null)
			{
				progressDialog.dismiss();
				progressDialog = null;

				lockOrientation(false);
			}
		}

		@SuppressWarnings("deprecation")
		private void lockOrientation(boolean lock)
		{
			if (m_refActivity.get() == null)
				return;

			// set activity orientation fixed
			if (lock)
			{
				// Maps the current rotation to the matching fixed orientation; for example
				// ROTATION_90 locks to LANDSCAPE and ROTATION_180 to REVERSE_PORTRAIT.
				int rotation = m_refActivity.get().getWindowManager().getDefaultDisplay().getRotation();

				switch (rotation)
				{
					case Surface.ROTATION_0:
						m_refActivity.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						break;

					case Surface.ROTATION_90:
						m_refActivity.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						break;

					case Surface.ROTATION_180:
						m_refActivity.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
						break;

					case Surface.ROTATION_270:
						m_refActivity.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
						break;
				}
			}
			else // unlock orientation
			{
				// UNSPECIFIED hands the orientation choice back to the system.
				m_refActivity.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}

		}
	}
}
