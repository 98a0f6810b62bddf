/*
 * Lists feedback categories from a string array and opens an e-mail draft for the one tapped. The
 * tapped row position becomes a FeedbackType, which picks the recipient. The subject is a fixed
 * prefix plus the row's text, and the body appends the app name, version, device model and Android
 * version. Problem reports first show an information dialog and open the mail only if the user
 * confirms. If no app can handle the mail intent, an error dialog is shown and the screen stays
 * open.
 */
package ch.elletia.ajoy.settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import ch.elletia.ajoy.R;
import ch.elletia.ajoy.common.MessageDialog;
import ch.elletia.ajoy.xmpp.service.XmppServiceConnection;

public class SettingsFeedbackActivity extends AppCompatActivity
{
	private static final String LOG_TAG = SettingsFeedbackActivity.class.getSimpleName();
	private XmppServiceConnection m_serviceConnection = null;

	private ListView m_listView = null;


	/**
	 * Values equal list positions in the settings_feedback_type array, so the array order must
	 * match this enum.
	 */
	private enum FeedbackType
	{
		PROBLEM(0),
		PROPOSAL(1),
		SUPPORT(2),
		OTHER(3);

		private final int type;
		FeedbackType(int type) { this.type = type; }
		int getValue() { return type; }

		/**
		 * Linear search over all values; any position without a match, such as 4 or more, falls
		 * back to OTHER.
		 */
		static FeedbackType getType(int type)
		{
			for (FeedbackType e : FeedbackType.values())
			{
				if (e.getValue() == type)
					return e;
			}
			return OTHER;
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_list);

		m_serviceConnection = new XmppServiceConnection(this, null);

		setTitle(R.string.settings_feedback_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		m_listView = findViewById(R.id.list_view);

		String[] relStringArrayResource = getResources().getStringArray(R.array.settings_feedback_type);
		ArrayAdapter adapter = new ArrayAdapter<>(this, R.layout.activity_settings_list_item, relStringArrayResource);

		m_listView.setAdapter(adapter);

		m_listView.setOnItemClickListener((parent, view, position, id) ->
		{
			FeedbackType iType = FeedbackType.getType(position);
			// The row's displayed text, reused as the suffix of the mail subject.
			String strGeneric = (String)m_listView.getItemAtPosition(position);

			// Show dialog first and then send e-mail
			if (iType == FeedbackType.PROBLEM)
				showInformation(iType, strGeneric);
			else
				sendEMail(iType, strGeneric);
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		if (id == android.R.id.home)
		{
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume()
	{
		Log.v(LOG_TAG, "onResume");
		super.onResume();

		m_serviceConnection.bindService();
	}

	@Override
	protected void onPause()
	{
		Log.v(LOG_TAG, "onPause");
		super.onPause();

		m_serviceConnection.unbindService();
	}

	// Show an information text prior to e-mail
	private void showInformation(final FeedbackType iType, final String strGeneric)
	{
		String strInfo = getResources().getString(R.string.settings_feedback_info);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.settings_ajoy_feedback)
				.setMessage(strInfo)
				.setPositiveButton(R.string.button_ok, (dialog, which) -> sendEMail(iType, strGeneric))
				.setNegativeButton(R.string.button_cancel, (dialog, which) -> {});

		// Create the AlertDialog object and show it
		AlertDialog dlg = builder.create();
		dlg.show();
	}

	private void sendEMail(FeedbackType iType, String strGeneric)
	{
		String strRecipient = "info@vendor.example";
		// OTHER has no case here and keeps the default recipient set above.
		switch (iType)
		{
			case PROBLEM: strRecipient = "problem@vendor.example"; break;
			case PROPOSAL: strRecipient = "proposal@vendor.example"; break;
			case SUPPORT: strRecipient = "support@vendor.example"; break;
		}

		String strEMailSubject = getString(R.string.settings_feedback_mail_subject) + " " + strGeneric;
		// The body starts with two newlines, leaving room for the user's own text above the
		// appended app and device details.
		String strEMailBody = "\n\n" + getAppName() + " " + getAppVersion() + "\n" +
						 getDevice() + "\n" + getOSVersion();

		Intent intent = new Intent(Intent.ACTION_SENDTO);
		// Subject and body are percent-encoded with Uri.encode so spaces and newlines survive
		// inside the mailto URI.
		intent.setData(Uri.parse("mailto:" + strRecipient +
				"?subject=" + Uri.encode(strEMailSubject) +
				"&body=" + Uri.encode(strEMailBody)));

		try
		{
			// startActivity throws when no app handles ACTION_SENDTO, so finish only runs after a
			// successful start.
			startActivity(intent);
			finish();
			Log.i(LOG_TAG, "Starting eMail...");
		}
		catch (Exception ex)
		{
			Log.e(LOG_TAG, "No email client installed - " + ex.getMessage());
			// The activity is not finished here, so the user can try another category.
			MessageDialog.showError(this, R.string.settings_feedback_mail_account);
		}
	}

	private String getAppName()
	{
		// labelRes is the resource id of the application label, resolved to text with getString.
		int iResId = getApplicationInfo().labelRes;
		return getString(iResId);
	}

	private String getAppVersion()
	{
		try
		{
			PackageInfo pi = getPackageManager().getPackageInfo(this.getPackageName(), 0);
			return pi.versionName;
		}
		catch (PackageManager.NameNotFoundException ex)
		{
			Log.e(LOG_TAG, "Failed to retrieve app version - " + ex.getMessage());
			// On lookup failure an empty version is returned, so the mail body shows only the name
			// followed by a space.
			return "";
		}
	}
	private String getDevice() { return Build.MODEL; }
	private String getOSVersion() { return "Android " + Build.VERSION.RELEASE; }
}
