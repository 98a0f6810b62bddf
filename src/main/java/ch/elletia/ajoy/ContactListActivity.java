package ch.elletia.ajoy;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import ch.elletia.ajoy.common.MessageDialog;
import ch.elletia.ajoy.settings.SettingsHelpActivity;
import ch.elletia.ajoy.settings.SettingsHelpTipActivity;
import ch.elletia.ajoy.storage.ContactsLoader;
import ch.elletia.ajoy.xmpp.service.XmppServiceConnection;

import java.util.Date;

public class ContactListActivity
	extends AppCompatActivity
	implements XmppServiceConnection.Interface
{
	final private static String LOG_TAG = ContactListActivity.class.getSimpleName();

	/** Parameter name for chat ID */
	public final static String PARAM_CHAT_ID = "ChatId";

	/** Parameter name for the name */
	public final static String PARAM_NAME = "Name";

	/** Parameter name for the number */
	public final static String PARAM_NUMBER = "Number";

	/** Parameter name for the jabber number ID */
	public final static String PARAM_JAB_NUM_ID = "JabberNumId";

	/** Parameter name for the selection mode for group contacts */
	public final static String PARAM_SEL_GRP_CONTACT = "SelectGroupContact";

	/** Parameter name for disabled users (to select new members to be invited to the group) */
	public final static String PARAM_DISABLED_USERS = "DisabledUsers";

	/** Request code for contacts permission */
	private static final int REQUEST_CONTACTS = 0;

	/** Permissions needed for getting the contacts */
	private static final String[] PERMISSION_CONTACTS = {Manifest.permission.READ_CONTACTS};

	/** Time in ms between two automatic contact list refreshes */
	private static final int REFRESH_TIME = 1000 * 60 * 60;


	/** Connection to the XMPP service */
	private XmppServiceConnection m_serviceConnection = null;

	/** The contact loader */
	private ContactsLoader m_contactsLoader = null;

	/** The refresh menu item */
	private MenuItem m_itemRefresh = null;

	/** Handler to show tip message box for missing contacts with a small delay */
	private final Handler m_tipTimerHandler = new Handler();

	/** Runnable to be called by handler to show tip message box */
	private Runnable m_tipTimerRunnable = null;

	/** Flag for initial contact list filter selection */
	private boolean m_initialSelection = false;

	/** Are we selecting a group contact ? */
	private boolean m_selectGroupContact = false;

	/** Disabled users ... if group contact is selected (to invite new group members) */
	private String[] m_disabledUsers = null;

	/**
	 * @see Activity#onCreate(Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		m_serviceConnection = new XmppServiceConnection(this, this);
		m_contactsLoader = new ContactsLoader(this, m_serviceConnection);
		m_itemRefresh = null;

		m_initialSelection = true;

		m_selectGroupContact = getIntent().getBooleanExtra(PARAM_SEL_GRP_CONTACT, false);

		// Disabled users
		m_disabledUsers = getIntent().getStringArrayExtra(PARAM_DISABLED_USERS);

		setContentView(R.layout.activity_contact_list_container);

		// On recreation the fragment manager restores the existing fragment. Adding it again would
		// stack a second list in the container.
		if (savedInstanceState == null) {
			getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.containerContactListActivity, new ContactListFragment())
				.commit();
		}

		// Configure tool bar
		Toolbar toolbar = findViewById(R.id.toolbarContactList);

		setSupportActionBar(toolbar);
		//noinspection ConstantConditions
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// In group selection mode the filter spinner stays hidden and only the title changes.
		// ContactListFragment then always filters to contacts with a jabber number ID.
		if (m_selectGroupContact)
			setTitle(R.string.group_add_occupant_title);
		else {
			// Configure filter spinner
			AppCompatSpinner spinner = findViewById(R.id.spinnerContactList);

			spinner.setVisibility(View.VISIBLE);

			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.contact_list_filter_spinner, R.layout.spinner_view);

			adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
			spinner.setAdapter(adapter);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
					// Setting the adapter and the saved selection makes the spinner report a
					// selection once without user action. Skipping that first call keeps the
					// stored filter untouched and the write-friends tip unshown on startup.
					if (m_initialSelection) {
						m_initialSelection = false;
						return;
					}

					// Position 0 shows all contacts and position 1 shows only contacts with a
					// jabber number ID.
					switch (position) {
						case 0:
							filterList(false);
							break;

						case 1:
							filterList(true);
							break;

						default:
							break;
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parentView) {
					/* empty */
				}
			});

			// Get current filter selection
			spinner.setSelection(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("contact_list_filter", false) ? 1 : 0);
		}

		// Posted with a 100 ms delay from the refresh result rather than started directly.
		m_tipTimerRunnable = () -> {
			// Show tip about missing contacts
			Intent startIntent = new Intent(this, SettingsHelpTipActivity.class);

			startIntent.putExtra("HelpId", SettingsHelpActivity.HelpID.HID_MISSING_CONTACTS.getValue());
			startIntent.putExtra("Standalone", true);

			startActivity(startIntent);
		};
	}

	/**
	 * @see Activity#onCreateOptionsMenu(Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_contact_list, menu);

		m_itemRefresh = menu.findItem(R.id.menuContactListRefresh);
		// The menu can be built before or after the service binds. Visibility is therefore set
		// here and again in onBindingChanged, and the other callers check m_itemRefresh for null.
		m_itemRefresh.setVisible(m_serviceConnection.isBound() && m_serviceConnection.isConnected());

		return true;
	}

	/**
	 * @see Activity#onOptionsItemSelected(MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}
		else if (id == R.id.menuContactListRefresh) {
			refreshContacts();

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * @see Activity#onResume()
	 */
	@Override
	protected void onResume() {
		Log.v(LOG_TAG, "onResume");

		super.onResume();

		// Bind service
		m_serviceConnection.bindService();

		// Register to connection change broadcasts
		IntentFilter intentFilter = new IntentFilter("ConnectionChanged");
		LocalBroadcastManager.getInstance(this).registerReceiver(m_ConnectionReceiver, intentFilter);
	}

	/**
	 * @see Activity#onPause()
	 */
	@Override
	protected void onPause() {
		Log.v(LOG_TAG, "onPause");

		// Unregister from connection change broadcasts
		LocalBroadcastManager.getInstance(this).unregisterReceiver(m_ConnectionReceiver);

		super.onPause();

		// Unbind service
		m_serviceConnection.unbindService();
	}

	/**
	 * @see XmppServiceConnection.Interface#onBindingChanged(boolean)
	 */
	@Override
	public void onBindingChanged(boolean isBound) {
		if (isBound) {
			if (m_itemRefresh != null)
				m_itemRefresh.setVisible(m_serviceConnection.isConnected());

			if (m_serviceConnection.isConnected()) {
				// Check if we should refresh the contacts (if more than an hour passed)
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

				Date lastRefresh = new Date(prefs.getLong("last_contacts_refresh", 0L));
				Date now = new Date();

				// With no stored timestamp the default 0 makes the first connected binding always
				// refresh. REFRESH_TIME is 1000 * 60 * 60 = 3,600,000 ms, one hour.
				if (now.getTime() - lastRefresh.getTime() > REFRESH_TIME) {
					SharedPreferences.Editor prefsEditor = prefs.edit();

					// The timestamp is stored before refreshContacts runs. So a refresh that fails
					// or stops for a missing permission is not retried until the next hour passes,
					// unless the permission handler resets it to 0.
					prefsEditor.putLong("last_contacts_refresh", now.getTime());
					prefsEditor.apply();

					refreshContacts();
				}
			}
		}
	}

	/**
	 * @see ActivityCompat.OnRequestPermissionsResultCallback#onRequestPermissionsResult(int, String[], int[])
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == REQUEST_CONTACTS) {
			// The results array can be empty when the permission request is interrupted, so its
			// length is checked before reading element 0.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Get the contacts at the next refresh
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor prefsEditor = prefs.edit();

				// Granting does not reload right away. Zeroing the timestamp makes the next
				// connected onBindingChanged pass the one-hour check and call refreshContacts.
				prefsEditor.putLong("last_contacts_refresh", 0L);
				prefsEditor.apply();
			}
			else
				MessageDialog.showInformation(this, R.string.permission_contacts_info, false);
		}
	}


	/**
	 * to check, whether we're in group contact selection mode
	 * @return Group contact selection mode
	 */
	public boolean isSelectGroupContact() {
		return m_selectGroupContact;
	}

	/**
	 * to get the disabled users
	 * @return disabled users
	 */
	public String[] getDisabledUsers() {
		return m_disabledUsers;
	}


	/**
	 * Filter contact list
	 *
	 * @param checked Only show users with XMPP ID
	 */
	private void filterList(boolean checked) {
		// Save current selection
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor prefsEditor = prefs.edit();

		// The filter is saved before the list is updated because
		// ContactListFragment.onCreateLoader reads "contact_list_filter" when the loader restarts.
		prefsEditor.putBoolean("contact_list_filter", checked);
		prefsEditor.apply();

		// Filter the list
		ContactListFragment contactListFragment = (ContactListFragment) getSupportFragmentManager().findFragmentById(R.id.containerContactListActivity);

		if (contactListFragment != null)
			contactListFragment.updateList();

		// The flag is written before the tip starts, so the tip appears only on the first manual
		// filter change.
		if (!prefs.getBoolean("tip_write_friends_done", false)) {
			// Show message how to write to friends
			prefsEditor.putBoolean("tip_write_friends_done", true);
			prefsEditor.apply();

			Intent startIntent = new Intent(ContactListActivity.this, SettingsHelpTipActivity.class);

			startIntent.putExtra("HelpId", SettingsHelpActivity.HelpID.HID_WRITE_FRIENDS.getValue());
			startIntent.putExtra("Standalone", true   );

			startActivity(startIntent);
		}
	}

	/**
	 * Refresh the contacts list
	 */
	private void refreshContacts() {
		if (!checkContactsPermission())
			return;

		// Reload contacts in the background
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final ProgressBar progressBar = findViewById(R.id.progressBarContactList);

		// The refresh item is hidden while loading so a second refresh cannot start on top of a
		// running one.
		progressBar.setVisibility(View.VISIBLE);

		if (m_itemRefresh != null)
			m_itemRefresh.setVisible(false);

		new Thread() {
			public void run() {
				// Loading runs on a worker thread. All view changes after it are posted back with
				// runOnUiThread.
				final boolean success = m_contactsLoader.loadContacts();

				runOnUiThread(() -> {
					progressBar.setVisibility(View.INVISIBLE);

					// The refresh item comes back only while bound. Otherwise it stays hidden
					// until onBindingChanged shows it again.
					if (m_itemRefresh != null && m_serviceConnection.isBound())
						m_itemRefresh.setVisible(m_serviceConnection.isConnected());

					if (success) {
						// Update the contact list fragment
						ContactListFragment fragment = (ContactListFragment) getSupportFragmentManager().findFragmentById(R.id.containerContactListActivity);

						if (fragment != null)
							fragment.updateList();

						Log.i(LOG_TAG, "Contacts refreshed");

						// The tip flag is stored before posting, so the missing-contacts tip is
						// shown once, after the first successful refresh.
						if (!prefs.getBoolean("tip_missing_contacts_done", false))
						{
							// Show message why a contact is missing
							SharedPreferences.Editor prefsEditor = prefs.edit();

							prefsEditor.putBoolean("tip_missing_contacts_done", true);
							prefsEditor.apply();

							// Show after 100 ms delay
							m_tipTimerHandler.postDelayed(m_tipTimerRunnable, 100);
						}
					}
					else
						Log.e(LOG_TAG, "Failed to refresh contacts");
				});
			}
		}.start();
	}

	/**
	 * Check, if the contacts permission is granted
	 *
	 * @return Permissions granted
	 */
	private boolean checkContactsPermission() {
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			// The permission result arrives later in onRequestPermissionsResult. Returning false
			// makes the caller drop this refresh.
			ActivityCompat.requestPermissions(this, PERMISSION_CONTACTS, REQUEST_CONTACTS);
			return false;
		}
		else
			return true;
	}

	/**
	 * Get notifications about connection changes
	 */
	private final BroadcastReceiver m_ConnectionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing "Connected" extra counts as disconnected and hides the refresh item.
			boolean connected = intent.getBooleanExtra("Connected", false);

			// Change visibility of refresh menu item
			if (m_itemRefresh != null)
				m_itemRefresh.setVisible(connected);
		}
	};
}
