package ch.elletia.ajoy.group;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import ch.elletia.ajoy.DataBackupAgent;
import ch.elletia.ajoy.R;
import ch.elletia.ajoy.SendTaskFragment;
import ch.elletia.ajoy.common.MessageDialog;
import ch.elletia.ajoy.msgdata.MsgData;
import ch.elletia.ajoy.msgdata.MsgDataEvent;
import ch.elletia.ajoy.storage.ContactsLoader;
import ch.elletia.ajoy.storage.DbChat;
import ch.elletia.ajoy.storage.DbGroup;
import ch.elletia.ajoy.storage.DbMessage;
import ch.elletia.ajoy.storage.DbOccupant;
import ch.elletia.ajoy.storage.DbStorage;
import ch.elletia.ajoy.utilities.SoundHelper;
import ch.elletia.ajoy.utilities.StorageHelper;
import ch.elletia.ajoy.xmpp.service.XmppService;
import ch.elletia.ajoy.xmpp.service.XmppServiceConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Lets the user pick contacts for a new group, stores the group, its occupants and its chat, then
 * sends the group definition through the headless SendTaskFragment. The activity finishes with
 * RESULT_OK only after a successful send.
 */
public class GroupOccupantsActivity extends AppCompatActivity implements
        XmppServiceConnection.Interface,
        SendTaskFragment.SendTaskCallbacks {

    private static final String LOG_TAG = GroupOccupantsActivity.class.getSimpleName();

    // Parameters from caller intent
    public static final String PARAM_GROUP_NAME = "GroupName";
    public static final String PARAM_GROUP_IMAGE = "GroupImage";

    // Request codes
    private static final int REQUEST_CONTACTS = 0;

    // Permissions
    private static final String[] PERMISSION_CONTACTS = {Manifest.permission.READ_CONTACTS};

    // Tag names
    private static final String TAG_SEND_TASK_FRAGMENT = "send_task_fragment";

    // Instance variables
    private XmppServiceConnection m_serviceConnection;
    private SoundHelper m_soundSent;
    private MenuItem m_menuItemCreate;
    private boolean m_busy;
    private String m_groupName;
    private String m_groupImage;
    private long m_newGroupId;

    //=============================================================================================
    // Connection handling: Class BroadcastReceiver
    // Processes the event which is sent from XmppService when the connection status changes. The
    // "Create group" item is hidden while no connection is established to the XMPP server.
    //=============================================================================================

    private final BroadcastReceiver m_ConnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateMenuItemCreate();
        }
    };

    //=============================================================================================
    // Activity methods
    //=============================================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize members
        m_serviceConnection = new XmppServiceConnection(this, this);
        m_soundSent = new SoundHelper(this, R.raw.sound_message_sent);
        m_menuItemCreate = null;
        m_busy = false;
        // Stays -1 until a group record has been inserted. onMessageSent() deletes the group with
        // this id when sending fails.
        m_newGroupId = -1;

        // Get group name and group image (if specified) from intent parameters
        m_groupName = getIntent().getStringExtra(PARAM_GROUP_NAME);
        // The image extra is a file path that createNewGroup() copies. Null means the group has no
        // image.
        if (getIntent().getStringExtra(PARAM_GROUP_IMAGE) != null)
            m_groupImage = getIntent().getStringExtra(PARAM_GROUP_IMAGE);
        else m_groupImage = null;

        // Insert headless fragment for handling the message send operations
        FragmentManager fm = getSupportFragmentManager();
        // The headless fragment is looked up by tag first, so a recreated activity reuses the
        // retained instance instead of adding a second one.
        SendTaskFragment sendTaskFragment = (SendTaskFragment) fm.findFragmentByTag(TAG_SEND_TASK_FRAGMENT);
        if (sendTaskFragment == null) {
            sendTaskFragment = new SendTaskFragment();
            fm.beginTransaction().add(sendTaskFragment, TAG_SEND_TASK_FRAGMENT).commit();
        }

        // Check if we are using this activity the first time
        setContentView(R.layout.activity_group_occupants_container);
        // On recreation the fragment manager restores the list fragment itself. Adding it again
        // would put two list fragments into the container.
        if (savedInstanceState == null) {
            // Insert fragment into container using the support fragment manager
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.containerGroupOccupantsActivity, new GroupOccupantsFragment())
                    .commit();
        }

        // Activate "up" navigation and set title
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.group_occupants_title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Initialize menu. Save reference to the menu item "Create group" so we can update its
        // visibility depending on number of selected occupants and connection status.
        getMenuInflater().inflate(R.menu.activity_group_occupants, menu);
        // Stays null until the menu exists. updateMenuItemCreate() checks for null because it can
        // be called earlier.
        m_menuItemCreate = menu.findItem(R.id.menuGroupOccupantsCreate);
        updateMenuItemCreate();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A particular menu item option was selected by the user
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // Pressing "up" navigation arrow - simulate pressing the back button
                onBackPressed();
                return true;

            case R.id.menuGroupOccupantsCreate:
                // Creating the group
                createNewGroup();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        m_soundSent.release();
        m_soundSent = null;
    }

    @Override
    protected void onResume() {
        Log.v(LOG_TAG, "onResume");

        super.onResume();

        // Connect to the XMPP service
        m_serviceConnection.bindService();

        // Register Broadcast Receivers
        IntentFilter connectionFilter = new IntentFilter("ConnectionChanged");
        // Registered here and unregistered in onPause(), so connection changes update the menu
        // only while the activity is in the foreground. The two calls must stay paired.
        LocalBroadcastManager.getInstance(this).registerReceiver(m_ConnectionReceiver, connectionFilter);
    }

    @Override
    protected void onPause() {
        Log.v(LOG_TAG, "onPause");

        // Unregister Broadcast Receivers
        LocalBroadcastManager.getInstance(this).unregisterReceiver(m_ConnectionReceiver);

        // The receiver is removed before the service is unbound, so no connection event is handled
        // for an unbound service.
        super.onPause();

        // Disconnect from the service
        m_serviceConnection.unbindService();
    }

    //=============================================================================================
    // Implements XmppServiceConnection.Interface
    //=============================================================================================

    @Override
    public void onBindingChanged(boolean bound) {
        // Called by by XmppServiceConnection, i.e. when connection to the XMPP service has been
        // established (bound = true) or destroyed (bound = false).

        if (bound) {
            // Update the "Create group" menu item. Maybe it becomes now visible depending on
            // number of selected occupants and connection status.
            updateMenuItemCreate();

            // If we are now connected to the service, refresh the contacts if no refresh has
            // been done yet (or a new refresh has been requested).
            if (m_serviceConnection.isConnected()) {
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                long lastContactsRefresh = sharedPrefs.getLong("last_contacts_refresh", 0);
                // 0 means that no refresh has run yet or that triggerAnotherReloadContacts()
                // requested a new one. The timestamp is written before refreshing so that a later
                // rebind does not start a second refresh. This happens even when refreshContacts()
                // stops to ask for permission.
                if (lastContactsRefresh == 0) {
                    // Update the last refresh date and time before refreshing the contacts
                    Date newContactsRefresh = new Date();
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putLong("last_contacts_refresh", newContactsRefresh.getTime());
                    editor.apply();

                    refreshContacts();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // This method is called as a callback from ActivityCompat.requestPermissions()
        // indicating that access to the contacts is requested
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both outcomes reset the refresh flag. The refresh itself happens the next time the
        // service is bound and connected. After a denial, refreshContacts() will request the
        // permission again at that point.
        if (requestCode == REQUEST_CONTACTS) {
            // Request for permission to read contacts
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission has been granted by the operating system. Activate a new refresh on
                // the contact list.
                triggerAnotherReloadContacts();
            } else {
                // Permission request was denied.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                AlertDialog dialog = builder.setTitle(R.string.dialog_information)
                        .setMessage(R.string.permission_contacts_info)
                        .setPositiveButton(R.string.button_ok, (dlg, which) -> {
                            // Even if the permission request was denied, we activate here a new
                            // refresh on the contact list.
                            triggerAnotherReloadContacts();
                        })
                        .create();
                dialog.show();
            }
        }
    }

    //=============================================================================================
    // Implements SendTaskFragment.SendTaskCallbacks
    //=============================================================================================

    @Override
    public void onMessageSent(XmppService.SendResult result, DbMessage dbMessage, MsgData msgData) {
        // Called by SendTaskFragment, i.e. when a task to send the group definition has finished
        showBusyStatus(false);
        if (result == XmppService.SendResult.SUCCESS) {
            m_soundSent.play();
            setResult(RESULT_OK, new Intent());
            finish();
        } else {
            // The sending operation failed. The DB entry created before must be removed.
            DbStorage dbStorage = new DbStorage(this);
            // m_newGroupId was set in createNewGroup() after inserting the group record.
            dbStorage.deleteGroup(m_newGroupId);

            // Notify user and do not leave the activity
            MessageDialog.showError(this, R.string.operation_failed_error);
        }
    }

    //=============================================================================================
    // Changes of menu item visibility
    //=============================================================================================

    public void updateMenuItemCreate() {
        // Update the "Create group" menu item. Set to visible if we have selected at least two
        // occupants and we are connected to the XMPP server.
        GroupOccupantsFragment fragment = (GroupOccupantsFragment) getSupportFragmentManager()
                .findFragmentById(R.id.containerGroupOccupantsActivity);
        // The own user never appears in the selectable list and is added in createNewGroup(). A
        // group therefore has at least three members, for example two selected contacts plus the
        // own user.
        boolean enableSend = (fragment != null) && (fragment.getOccupantUsersList().size() >= 2);
        if (m_menuItemCreate != null) {
            // Hidden while busy so that a second create cannot start during a running send or
            // refresh.
            m_menuItemCreate.setVisible(
                    enableSend && !m_busy && m_serviceConnection.isBound() && m_serviceConnection.isConnected());
        }
    }

    //=============================================================================================
    // Handling of the refresh of the occupants
    //=============================================================================================

    private void refreshContacts() {
        // Refresh the occupants from the server if the permission for reading contacts has been
        // granted. The following code runs in a separate thread.

        if (!checkContactsPermission()) return;
        // Set on the UI thread before the worker starts and cleared in the runOnUiThread block, so
        // the menu item stays hidden for the whole load.
        showBusyStatus(true);
        final GroupOccupantsActivity activity = this;
        new Thread() {
            @Override
            public void run() {
                // Import contacts. Update all contacts from the server which match those from the
                // device.
                ContactsLoader contactsLoader = new ContactsLoader(activity, m_serviceConnection);
                boolean result = contactsLoader.loadContacts();
                // Views and fragments may only be touched on the main thread.
                runOnUiThread(() -> {
                    showBusyStatus(false);
                    if (result) {
                        // Reload list adapter with occupants
                        GroupOccupantsFragment fragment = (GroupOccupantsFragment) getSupportFragmentManager()
                                .findFragmentById(R.id.containerGroupOccupantsActivity);
                        // The fragment can be gone if the activity was torn down while the thread
                        // ran.
                        if (fragment != null) fragment.initList();
                        Log.i(LOG_TAG, "Occupants refreshed");
                    } else {
                        Log.e(LOG_TAG, "Failed to refresh occupants");
                    }
                });
            }
        }.start();
    }

    private boolean checkContactsPermission() {
        // Permission to access the contacts is required. Without this permission no updated
        // contact information is available.

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted and must be requested. The result is delivered to
            // onRequestPermissionsResult().
            ActivityCompat.requestPermissions(this, PERMISSION_CONTACTS, REQUEST_CONTACTS);
            // No refresh is started here. The permission callback resets the refresh flag so
            // onBindingChanged() tries again.
            return false;
        }

        return true;
    }

    private void triggerAnotherReloadContacts() {
        // Reset the refresh timestamp, so that refreshContacts() will be called again by
        // onBindingChanged() when the XMPP service is bound and connected.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putLong("last_contacts_refresh", 0);
        editor.apply();
    }

    //=============================================================================================
    // Handling of sending of the message to create the group
    //=============================================================================================

    private void createNewGroup() {
        // Event on click of item "Create group" of the activity menu. First we get the list of
        // the selected occupants. Then we start the operation to create the group. If the
        // operation is successful, we exit the activity (setResult(RESULT_OK) and finish() in
        // onMessageSent()).

        // Get user IDs of selected occupants and append user's own name
        GroupOccupantsFragment fragment = (GroupOccupantsFragment) getSupportFragmentManager()
                .findFragmentById(R.id.containerGroupOccupantsActivity);
        SendTaskFragment sendTaskFragment = (SendTaskFragment) getSupportFragmentManager()
                .findFragmentByTag(TAG_SEND_TASK_FRAGMENT);
        if (fragment != null && sendTaskFragment != null) {
            String myUserId = getMyUserID();
            List<String> occupantUsers = fragment.getOccupantUsersList();
            // getOccupantUsersList() returns a new list, so adding the own id does not change the
            // fragment's selection.
            occupantUsers.add(myUserId);
            List<String> occupantOwners = new ArrayList<>();
            occupantOwners.add(myUserId);

            // Create new IM message with the list of occupants and send it using the send task
            // fragment.

            // Create a group image file if specified. The file name is based on the unique
            // group key.
            String groupImageFileName = null;
            Uri groupImageUri = null;
            // Each call increments the stored counter, even when a later step returns early.
            String groupKey = createUniqueGroupKey();
            if (m_groupImage != null) {
                // For example, the key "alice-Android-7" gives the file name
                // "alice-Android-7.jpg".
                groupImageFileName = groupKey + ".jpg";
                File groupImageSelectedFile = new File(m_groupImage);
                File groupImageFile = StorageHelper.getGroupFile(this, groupImageFileName);
                if (groupImageFile == null) {
                    Log.e(LOG_TAG, "Failed to store group image file");
                    // Returning here happens before any database record is written.
                    return;
                }
                if (!StorageHelper.copyFile(groupImageSelectedFile, groupImageFile)) {
                    Log.e(LOG_TAG, "Failed to store group image file " + groupImageFile.getPath());
                    return;
                }
                groupImageUri = Uri.fromFile(groupImageFile);
            }

            // Create the new message data with the group properties
            MsgDataEvent msgDataEvent = new MsgDataEvent(this, MsgDataEvent.EventType.NEW_GROUP_DEF,
                    myUserId, m_groupName, groupKey, groupImageUri, occupantOwners, occupantUsers);

            // Store the group. This consists of creating the new group record and the
            // participating users as occupants.
            DbStorage dbStorage = new DbStorage(this);
            DbGroup group = new DbGroup(myUserId, m_groupName, groupKey, groupImageFileName);
            if (!dbStorage.insertGroup(group)) {
                Log.e(LOG_TAG, "Failed to store group " + msgDataEvent.getName());
                return;
            }
            // Kept so that a failed send in onMessageSent() can delete this group.
            m_newGroupId = group.getGroupId();
            for (String user : occupantUsers) {
                DbOccupant occupant = new DbOccupant(group.getGroupId(), user, false);
                // Only the own user becomes admin. Every other occupant is inserted with admin set
                // to false.
                if (user.compareTo(myUserId) == 0) {
                    occupant.setIsAdmin(true);
                }
                if (!dbStorage.insertOccupant(occupant)) {
                    Log.e(LOG_TAG, "Failed to store occupant " + occupant.getUser());
                    return;
                }
            }

            // Create the chat which is directly linked to the group
            DbChat groupChat = new DbChat();
            groupChat.setGroupId(m_newGroupId);
            if (!dbStorage.insertChat(groupChat)) {
                Log.e(LOG_TAG, "Failed to store group chat");
                return;
            }

            // DB entries have been created before calling the send task. Busy also without an
            // image, so that the menu item cannot start a second group while this one is sent.
            showBusyStatus(true);

            // Invoke SendTaskFragment to send the group definition message
            sendTaskFragment.sendMessage(m_serviceConnection, msgDataEvent, groupChat.getChatId());
        }
    }

    private void showBusyStatus(boolean busy) {
        // Perform following actions (or undo them if busy is false):
        //
        //  - Show progress bar
        //  - Hide menu item "Create group"

        // Set visibility of progress bar
        ProgressBar progressBarGroupOccupants = findViewById(R.id.progressBarGroupOccupants);
        // INVISIBLE rather than GONE keeps the layout space, so the list does not shift.
        progressBarGroupOccupants.setVisibility(busy ? View.VISIBLE : View.INVISIBLE);

        // Remember the new status, i.e. whether we are busy or not, and update the visibility
        // of the item "Create group"
        m_busy = busy;
        updateMenuItemCreate();
    }

    //=============================================================================================
    // Private helper methods
    //=============================================================================================

    private String getMyUserID() {
        // Get own user name
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Returns an empty string when no user name is configured.
        return preferences.getString("jabber_user_name", "");
    }

    private String createUniqueGroupKey() {
        // Increment group_key_counter, which is stored in the backup preferences, and trigger
        // a backup of the value.

        SharedPreferences backupPreferences = DataBackupAgent.getBackupSharedPreferences(this);
        // The counter lives in the backup preferences and a backup is triggered, so the value is
        // included in the data backup.
        int groupCounter = backupPreferences.getInt("group_key_counter", 0);
        groupCounter += 1;
        SharedPreferences.Editor editor = backupPreferences.edit();
        editor.putInt("group_key_counter", groupCounter);
        // apply() updates the in-memory value at once, so consecutive calls still get distinct
        // counters even before the disk write finishes.
        editor.apply();
        DataBackupAgent.triggerBackup(this);

        // Build the group key from the own user name and the counter
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String userID = preferences.getString("jabber_user_name", "");
        StringBuilder stringBuilder = new StringBuilder();
        // For example, user "alice" with counter 5 gives "alice-Android-5".
        stringBuilder.append(userID).append("-")
                .append("Android").append("-")
                .append(groupCounter);
        return stringBuilder.toString();
    }
}
