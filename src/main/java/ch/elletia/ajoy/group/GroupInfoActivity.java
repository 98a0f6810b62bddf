/*
 * Shows a group's details and carries out membership changes: adding an occupant, making one an
 * admin, removing one, or leaving the group. The visible controls live in a GroupInfoFragment
 * found by layout id, and a headless SendTaskFragment found by tag does the sending. Each change
 * is sent to the server first through sendMessage, and onMessageSent applies the matching local
 * database change only after a successful result. Adding a user takes two round trips: the picker
 * result queues a SET_GROUP_DEF message, binding the service flushes it, and its success inserts
 * the occupant and sends ADD_GROUP_USER. The fields m_editUser, m_editOccupantId and
 * m_pendingMessage carry state from one step to the next.
 */
package ch.elletia.ajoy.group;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ch.elletia.ajoy.ContactListActivity;
import ch.elletia.ajoy.R;
import ch.elletia.ajoy.SendTaskFragment;
import ch.elletia.ajoy.common.MessageDialog;
import ch.elletia.ajoy.media.ChatMediaGalleryActivity;
import ch.elletia.ajoy.msgdata.MsgData;
import ch.elletia.ajoy.msgdata.MsgDataEvent;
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
import java.util.List;

public class GroupInfoActivity extends AppCompatActivity implements XmppServiceConnection.Interface, SendTaskFragment.SendTaskCallbacks {
  /**
   * Both extras are required; onCreate finishes the activity when either is missing and so reads
   * as the default -1.
   */
  public static final String PARAM_CHAT_ID = "ChatId";
  public static final String PARAM_GROUP_ID = "GroupId";

  private static final String TAG_SEND_TASK_FRAGMENT = "send_task_fragment";

  private XmppServiceConnection m_serviceConnection;

  private long m_groupId;
  private long m_chatId;
  private ProgressBar m_progressBar;
  private SoundHelper m_soundSent;

  // Pending arguments used for group user operations
  private long m_editOccupantId;
  /**
   * User chosen in the contact picker, or the user leaving; sent as the recipient of SET_GROUP_DEF
   * and used to delete the own occupant row on LEAVE_GROUP.
   */
  private String m_editUser;
  private MsgData m_pendingMessage; // Sent as soon as the service is bound

  /**
   * Refreshes control state on "ConnectionChanged" local broadcasts; it is registered only between
   * onResume and onPause.
   */
  private final BroadcastReceiver m_ConnectionReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      updateControls();
    }
  };

  /**
   * Registered as a field initializer because AndroidX requires result launchers to exist before
   * the activity is started.
   */
  private final ActivityResultLauncher<Intent> addOccupantActivityResultLauncher = registerForActivityResult(
      new ActivityResultContracts.StartActivityForResult(),
      result -> {
        if (result.getResultCode() == RESULT_OK) {
          Intent resultIntent = result.getData();
          String user = resultIntent.getStringExtra("Number");
          if (user != null) {
            // Remove leading prefix character
            m_editUser = user.substring(1);

            // Create a message with group data to be sent to the server
            m_pendingMessage = createMessageSetGroupDef();
          }
        }
      });
  private static final String LOG_TAG = "GroupInfoActivity";

  /* Overrides */

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    m_serviceConnection = new XmppServiceConnection(this, this);

    // Init sound
    m_soundSent = new SoundHelper(this, R.raw.sound_message_sent);

    // Add group arguments
    m_editOccupantId = -1;
    m_editUser = null;
    m_pendingMessage = null;

    // Get parameters passed to activity
    m_chatId = getIntent().getLongExtra(PARAM_CHAT_ID, -1);
    m_groupId = getIntent().getLongExtra(PARAM_GROUP_ID, -1);
    // -1 is the default for an absent extra, so this catches a caller that omitted either id.
    if (m_chatId == -1 || m_groupId == -1) {
      // should not happen
      finish();
      return;
    }

    FragmentManager fm = getSupportFragmentManager();

    // Send task
    SendTaskFragment sendTaskFragment = (SendTaskFragment) fm.findFragmentByTag(TAG_SEND_TASK_FRAGMENT);
    if (sendTaskFragment == null) {
      sendTaskFragment = new SendTaskFragment();
      fm.beginTransaction().add(sendTaskFragment, TAG_SEND_TASK_FRAGMENT).commit();
    }

    setContentView(R.layout.activity_group_info_container);
    m_progressBar = findViewById(R.id.progressBarGroupInfo);

    // Action bar - focus on up navigation
    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);

    setTitle(R.string.group_info_title);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.activity_group_info, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      // Up-navigation
      onBackPressed();
      return true;

    } else if (item.getItemId() == R.id.menuGroupInfoMedia) {
      // Show chat media collection
      final Intent intent = new Intent(this, ChatMediaGalleryActivity.class);
      // Same key string as PARAM_CHAT_ID, passing this chat so the gallery shows only its media.
      intent.putExtra("ChatId", m_chatId);
      startActivity(intent);
      return true;

    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Sound
    m_soundSent.release();
    m_soundSent = null;
  }

  @Override
  protected void onResume() {
    Log.v(LOG_TAG, "onResume");
    super.onResume();

    // Start listening to service
    m_serviceConnection.bindService();

    // Listen to connection change broadcasts
    IntentFilter filter = new IntentFilter("ConnectionChanged");
    // Registered here and removed in onPause, so only the resumed activity updates its controls.
    LocalBroadcastManager.getInstance(GroupInfoActivity.this).registerReceiver(m_ConnectionReceiver, filter);
  }

  @Override
  protected void onPause() {
    Log.v(LOG_TAG, "onPause");
    LocalBroadcastManager.getInstance(GroupInfoActivity.this).unregisterReceiver(m_ConnectionReceiver);
    super.onPause();

    // Stop listening to service
    m_serviceConnection.unbindService();
  }

  /* XMPP service bound/unbound interface */
  @Override
  public void onBindingChanged(boolean isBound) {
    // Once bound, the connection state is known, so controls are refreshed and any queued
    // SET_GROUP_DEF is sent.
    if (isBound) {
      updateControls();

      if (m_pendingMessage != null) {
        sendMessage(m_pendingMessage);
      }
    }
  }

  /* SendTaskCallbacks interface */
  @Override
  public void onMessageSent(XmppService.SendResult result, DbMessage dbMsg, MsgData msg) {
    // Hidden for every result, even though sendMessage shows it only for out-of-band messages.
    m_progressBar.setVisibility(View.INVISIBLE);

    // Get event type if MsgDataEvent
    MsgDataEvent.EventType event = MsgDataEvent.EventType.INVALID;
    if (msg instanceof MsgDataEvent) {
      event = ((MsgDataEvent) msg).getEventType();
    }

    if (result == XmppService.SendResult.SUCCESS) {
      // If the operation was successful, execute the next action
      switch (event) {
        // First half of adding a user: after the server accepts the group definition, the occupant
        // is inserted locally, then ADD_GROUP_USER follows; if the insert returns -1 the chain
        // stops here.
        case SET_GROUP_DEF:
          // Add occupant to local database
          m_editOccupantId = addOccupantToDatabase(m_editUser);
          if (m_editOccupantId != -1) {
            // Send MsgDataEvent(ADD_GROUP_USER) to server
            List<String> users = new ArrayList<>();
            users.add(m_editUser);
            sendMessage(new MsgDataEvent(MsgDataEvent.EventType.ADD_GROUP_USER, users));
          }
          break;

        case ADD_GROUP_USER:
          updateOccupantsList();
          m_soundSent.play();
          break;

        case ADD_GROUP_ADMIN:
          if (addGroupAdminToDatabase(m_editOccupantId)) {
            // Successful add group admin
            updateOccupantsList();
            m_soundSent.play();
          }
          break;

        case REM_GROUP_USER:
          if (removeOccupantFromDatabase(m_editOccupantId)) {
            // Sucessful remove group user
            updateOccupantsList();
            m_soundSent.play();
          }
          break;

        case LEAVE_GROUP:
          // Disable notifications and delete self from occupant list in database
          disableNotifications();
          // Deleted by user name rather than id, because leaveGroup stores only the user;
          // RESULT_OK and finish run only when a row was removed.
          if (removeOccupantFromDatabase(m_editUser)) {
            // Remove self from list of occupants
            setResult(RESULT_OK, new Intent());
            finish();
            m_soundSent.play();
          }
          break;
      }
    } else {
      // Rolls back the local occupant row that the SET_GROUP_DEF success branch inserted before
      // sending ADD_GROUP_USER.
      if (event == MsgDataEvent.EventType.ADD_GROUP_USER) {
        // Remove occupant from database
        DbStorage dbStorage = new DbStorage(this);
        dbStorage.deleteOccupant(m_editOccupantId);
      }

      MessageDialog.showError(this, R.string.operation_failed_error);
    }
  }

  /* Public methods */

  public long getChatId() {
    return m_chatId;
  }

  public long getGroupId() {
    return m_groupId;
  }

  public boolean isConnected() {
    return m_serviceConnection.isConnected();
  }

  /**
   * Current occupants go to the picker as "DisabledUsers"; its result returns through
   * addOccupantActivityResultLauncher.
   */
  public void selectOccupant() {
    // Make a list of all users which are already occupants
    DbStorage dbStorage = new DbStorage(this);
    List<DbOccupant> occupants = dbStorage.getOccupantList(m_groupId);
    String[] occupantArray = new String[occupants.size()];
    int idx = 0;
    for (DbOccupant occupant : occupants) {
      occupantArray[idx++] = occupant.getUser();
    }

    // Show contact list activity to select a user to add as group occupant
    Intent intent = new Intent(this, ContactListActivity.class);
    intent.putExtra("SelectGroupContact", true);
    intent.putExtra("DisabledUsers", occupantArray);
    addOccupantActivityResultLauncher.launch(intent);
  }

  /**
   * Stores the occupant id so that onMessageSent can mark that row as admin only after the server
   * confirms.
   */
  public void addGroupAdmin(long occupantId, String user) {
    m_editOccupantId = occupantId;

    // Send MsgDataEvent(ADD_GROUP_ADMIN) to server
    List<String> users = new ArrayList<>();
    users.add(user);
    sendMessage(new MsgDataEvent(MsgDataEvent.EventType.ADD_GROUP_ADMIN, users));
  }

  /**
   * The local row is deleted in onMessageSent on success; until then the database is unchanged.
   */
  public void removeGroupOccupant(long occupantId, String user) {
    m_editOccupantId = occupantId;

    // Send MsgDataEvent(REM_GROUP_USER) to server
    List<String> users = new ArrayList<>();
    users.add(user);
    sendMessage(new MsgDataEvent(MsgDataEvent.EventType.REM_GROUP_USER, users));
  }

  /**
   * Keeps the user name for onMessageSent, which removes the matching occupant row and closes the
   * activity.
   */
  public void leaveGroup(String user) {
    m_editUser = user;

    // Send MsgDataEvent(LEAVE_GROUP) to server
    List<String> users = new ArrayList<>();
    users.add(user);
    sendMessage(new MsgDataEvent(MsgDataEvent.EventType.LEAVE_GROUP, users));
  }

  /* Private methods */

  private MsgData createMessageSetGroupDef() {
    // Read group data
    MsgDataEvent msg = null;
    // Returns null when the group does not exist. The image URI is set only when the group has an
    // image and StorageHelper resolves it to a file.
    DbStorage dbStorage = new DbStorage(this);
    DbGroup dbGroup = dbStorage.getGroup(m_groupId);
    if (dbGroup != null) {
      Uri groupImageUri = null;
      if (dbGroup.getImage() != null) {
        // Get image uri path to exported file
        File file = StorageHelper.getGroupFile(this, dbGroup.getImage());
        if (file != null) {
          groupImageUri = Uri.fromFile(file);
        }
      }
      List<DbOccupant> occupants = dbStorage.getOccupantList(dbGroup.getGroupId());
      List<String> users = new ArrayList<>();
      List<String> admins = new ArrayList<>();
      // Every occupant goes into users; admins is the subset whose admin flag is set, so an admin
      // appears in both lists.
      for (DbOccupant occupant : occupants) {
        users.add(occupant.getUser());
        if (occupant.getIsAdmin()) {
          admins.add(occupant.getUser());
        }
      }
      // The new user is not in these lists yet; sendMessage sends it as the recipient instead.
      msg = new MsgDataEvent(this, MsgDataEvent.EventType.SET_GROUP_DEF, dbGroup.getCreator(),
          dbGroup.getName(), dbGroup.getKey(), groupImageUri, admins, users);

      // Use group creation time as message timestamp
      msg.setCreationTime(dbGroup.getTimeCreated());
    }
    return msg;
  }

  /**
   * Returns -1 when the insert fails; on success the id is read back from the DbOccupant passed to
   * insertOccupant.
   */
  private long addOccupantToDatabase(String user) {
    long occupantId = -1;
    DbStorage dbStorage = new DbStorage(this);
    DbOccupant dbOccupant = new DbOccupant(m_groupId, user, false);
    if (dbStorage.insertOccupant(dbOccupant)) {
      occupantId = dbOccupant.getOccupantId();
    }
    return occupantId;
  }

  /**
   * False when the occupant row no longer exists or the update fails.
   */
  private boolean addGroupAdminToDatabase(long occupantId) {
    boolean success = false;
    DbStorage dbStorage = new DbStorage(this);
    DbOccupant occupant = dbStorage.getOccupant(occupantId);
    if (occupant != null) {
      occupant.setIsAdmin(true);
      success = dbStorage.updateOccupant(occupant);
    }
    return success;
  }

  /**
   * Deletes only the first occupant whose user matches; false when none matches or the delete
   * fails.
   */
  private boolean removeOccupantFromDatabase(String user) {
    boolean success = false;
    DbStorage dbStorage = new DbStorage(this);
    List<DbOccupant> occupants = dbStorage.getOccupantList(m_groupId);
    for (DbOccupant occupant : occupants) {
      if (occupant.getUser().equals(user)) {
        success = dbStorage.deleteOccupant(occupant.getOccupantId());
        break;
      }
    }
    return success;
  }

  private boolean removeOccupantFromDatabase(long occupantId) {
    DbStorage dbStorage = new DbStorage(this);
    return dbStorage.deleteOccupant(occupantId);
  }

  /**
   * Turns push mode off, mutes the group and clears custom settings, then writes the group back;
   * nothing happens if the group is gone.
   */
  private void disableNotifications() {
    DbStorage dbStorage = new DbStorage(this);
    DbGroup dbGroup = dbStorage.getGroup(m_groupId);
    if (dbGroup != null) {
      dbGroup.setPushMode(DbGroup.PushModeType.OFF);
      dbGroup.setPushMute(true);
      dbGroup.setPushCustom(false);
      dbStorage.updateGroup(dbGroup);
    }
  }

  /**
   * No-op when the fragment is not attached to the layout.
   */
  private void updateOccupantsList() {
    GroupInfoFragment fragment = (GroupInfoFragment)getSupportFragmentManager().findFragmentById(R.id.fragmentGroupInfoActivity);
    if (fragment != null) {
      fragment.updateOccupantsList();
    }
  }

  private void updateControls() {
    // The fragment receives the current connection flag so it can enable or disable its controls.
    GroupInfoFragment fragment = (GroupInfoFragment)getSupportFragmentManager().findFragmentById(R.id.fragmentGroupInfoActivity);
    if (fragment != null) {
      fragment.updateControls(m_serviceConnection.isConnected());
    }
  }

  private void sendMessage(MsgData msg) {
    // Cleared first so that a later rebind in onBindingChanged does not send the same message
    // again.
    m_pendingMessage = null;

    String toUser = null;
    // Only SET_GROUP_DEF gets a recipient, the newly selected user; every other event goes with
    // toUser null.
    if (msg instanceof MsgDataEvent) {
      // Pass the edited user along with the group definition
      if (((MsgDataEvent) msg).getEventType() == MsgDataEvent.EventType.SET_GROUP_DEF) {
        toUser = m_editUser;
      }
    }

    // Show progress bar
    if (msg.isOutOfBandMessage()) {
      m_progressBar.setVisibility(View.VISIBLE);
    }

    // Request a send task to be executed; the result is reported via onMessageSent
    SendTaskFragment sendTaskFragment = (SendTaskFragment) getSupportFragmentManager().findFragmentByTag(TAG_SEND_TASK_FRAGMENT);
    // If the fragment is missing, nothing is sent and onMessageSent is never called, so a shown
    // progress bar stays visible.
    if (sendTaskFragment != null) {
      sendTaskFragment.sendMessage(m_serviceConnection, msg, m_chatId, toUser);
    }
  }
}
