/*
 * Lets the user rename a group and applies the new name only once the XMPP send has succeeded. The
 * chat and group IDs come from the starting intent, and the edit field is prefilled with the
 * stored name. The OK menu item is shown only while the service is connected and the text is
 * non-empty and different from the old name. OK sends a SET_GROUP_NAME event through a
 * SendTaskFragment looked up by tag. The onMessageSent callback then writes the name to the
 * database and returns RESULT_OK, or shows an error.
 */
package ch.elletia.ajoy.group;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ch.elletia.ajoy.R;
import ch.elletia.ajoy.SendTaskFragment;
import ch.elletia.ajoy.common.MessageDialog;
import ch.elletia.ajoy.msgdata.MsgData;
import ch.elletia.ajoy.msgdata.MsgDataEvent;
import ch.elletia.ajoy.storage.DbGroup;
import ch.elletia.ajoy.storage.DbMessage;
import ch.elletia.ajoy.storage.DbStorage;
import ch.elletia.ajoy.utilities.SoundHelper;
import ch.elletia.ajoy.xmpp.service.XmppService;
import ch.elletia.ajoy.xmpp.service.XmppServiceConnection;

/**
 * Group name update screen
 */
public class GroupNameActivity extends AppCompatActivity implements XmppServiceConnection.Interface,
        SendTaskFragment.SendTaskCallbacks
{
    // Constants
    public static final String PARAM_CHAT_ID = "ChatId";            // Parameter: ChatId
    /**
     * These keys are the extra names callers must use; GroupInfoFragment passes its chat and group
     * IDs under them.
     */
    public static final String PARAM_GROUP_ID = "GroupId";          // Parameter: GroupId

    private static final String LOG_TAG = "GroupNameActivity";

    // Task fragment
    private static final String TAG_SEND_TASK_FRAGMENT = "send_task_fragment";

    // Members
    private SoundHelper m_soundSent;                    // Sound for sent message

    private XmppServiceConnection m_serviceConnection;  // Connection to XMPP service

    private MenuItem m_menuItemOk;                      // Menu item for OK button
    private EditText m_editTextName;                    // Editor field for group name
    /**
     * Baseline for the "changed" test in updateMenuItem; it stays an empty string when the group
     * or its name is missing.
     */
    private String m_oldName;                           // Old group name

    private long m_chatId;                              // Chat ID
    private long m_groupId;                             // Group ID

    // Functions of activity

    /**
     * Class construction
     */
    public GroupNameActivity()
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Initialize
        m_serviceConnection = new XmppServiceConnection(this, this);
        m_soundSent = new SoundHelper(this, R.raw.sound_message_sent);

        // Restore parameters
        m_chatId = getIntent().getLongExtra(GroupNameActivity.PARAM_CHAT_ID, -1);
        m_groupId = getIntent().getLongExtra(GroupNameActivity.PARAM_GROUP_ID, -1);
        // A missing extra yields the -1 default and closes the screen at once. m_soundSent is
        // created before this return, so onDestroy can still release it.
        if ((m_chatId == -1) || (m_groupId == -1))
        {
            finish();
            return;
        }

        // Find task fragment
        FragmentManager fm = getSupportFragmentManager();
        // The fragment is looked up by tag first, so a fragment already held by the fragment
        // manager after recreation is reused rather than a second one being added.
        SendTaskFragment sendTaskFragment = (SendTaskFragment)fm.findFragmentByTag(TAG_SEND_TASK_FRAGMENT);
        if (sendTaskFragment == null)
        {
            // Create new task fragment
            sendTaskFragment = new SendTaskFragment();
            // The commit is not applied immediately, so applyGroupName looks the fragment up by
            // the same tag and checks it for null.
            fm.beginTransaction().add(sendTaskFragment, TAG_SEND_TASK_FRAGMENT).commit();
        }

        setContentView(R.layout.activity_group_name);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.group_name_title);

        m_menuItemOk = null;
        m_editTextName = findViewById(R.id.editTextGroupName);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            m_editTextName.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }
        m_oldName = "";
        DbStorage storage = new DbStorage(this);
        DbGroup group = storage.getGroup(m_groupId);
        if ((group != null) && (group.getName() != null))
        {
            m_oldName = group.getName();
        }
        m_editTextName.setText(m_oldName);
        // Selecting the whole prefilled name lets the first keystroke replace it.
        m_editTextName.selectAll();
        // Each text change re-evaluates whether OK may be shown, so clearing the field or typing
        // the old name back hides it again.
        m_editTextName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Update menu item
                updateMenuItem();
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Add group name menu
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.activity_group_name, menu);
        // m_menuItemOk stays null until the menu exists, and updateMenuItem does nothing before
        // then.
        m_menuItemOk = menu.findItem(R.id.menuGroupNameOk);
        updateMenuItem();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int TOP_MENU_HOME = android.R.id.home;            // Home (return) button
        final int TOP_MENU_GROUP_NAME_OK = R.id.menuGroupNameOk;    // OK button

        // Check which item as selected
        int itemId = item.getItemId();
        // Leaving by the home button sets no result, so the caller gets the default cancel result
        // and does not reload the name.
        if (itemId == TOP_MENU_HOME)
        {
            // Return to main activity
            onBackPressed();
            return true;
        }
        if (itemId == TOP_MENU_GROUP_NAME_OK)
        {
            // Update group name
            applyGroupName();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        m_soundSent.release();
        m_soundSent = null;
    }

    @Override
    protected void onResume()
    {
        Log.v(LOG_TAG,  "onResume");
        super.onResume();
        // The service is bound on every resume and unbound on every pause. Connection broadcasts
        // are received only while resumed, and onBindingChanged refreshes the OK item once binding
        // completes.
        m_serviceConnection.bindService();

        // Register receiver
        final IntentFilter filter = new IntentFilter("ConnectionChanged");
        LocalBroadcastManager.getInstance(this).registerReceiver(m_ConnectionReceiver, filter);
    }

    @Override
    protected void onPause()
    {
        Log.v(LOG_TAG,  "onPause");
        // Unregister XMPP connection receivers
        LocalBroadcastManager.getInstance(this).unregisterReceiver(m_ConnectionReceiver);

        super.onPause();
        m_serviceConnection.unbindService();
    }

    /**
     * Functions of XmppServiceConnection.Interface interface
     */

    @Override
    public void onBindingChanged(boolean bound)
    {
        // Only a new binding is handled, because isConnected is then meaningful; an unbind changes
        // nothing here.
        if (bound == true)
        {
            // Update controls based on current connection status
            updateMenuItem();
        }
    }

    // Functions of SendTaskFragment.SendTaskCallbacks interface
    //
    // This callback is implemented to process the result of sending a group name

    @Override
    public void onMessageSent(XmppService.SendResult result, DbMessage msg, MsgData msgData)
    {
        // The local group record is written only after a successful send. On failure the database
        // and the old name stay unchanged and the user can retry.
        if (result == XmppService.SendResult.SUCCESS)
        {
            // Succesful sending -> play "sent" sound
            m_soundSent.play();

            // Get selected name
            String groupName = m_editTextName.getText().toString();

            // Store name
            DbStorage storage = new DbStorage(GroupNameActivity.this);
            DbGroup group = storage.getGroup(m_groupId);
            group.setName(groupName);
            storage.updateGroup(group);

            // Return to calling activity
            setResult(RESULT_OK, new Intent());
            finish();
        }
        else
        {
            // Show error
            MessageDialog.showError(this, R.string.operation_failed_error);
        }
    }

    /**
     * Synchronize controls with application
     */
    private void updateMenuItem()
    {
        if (m_menuItemOk != null)
        {
            boolean isNameAvailable = (m_editTextName.length() > 0);
            boolean isNameChanged = !m_oldName.equals(m_editTextName.getText().toString());

            // Example: connected, old name "team", text "Team" gives visible, because equals is
            // case-sensitive. Text "" gives hidden, and text "team" also gives hidden.
            m_menuItemOk.setVisible((m_serviceConnection.isConnected() == true) && (isNameAvailable == true) && (isNameChanged == true));
        }
    }

    /**
     * Connection change received
     */
    private final BroadcastReceiver m_ConnectionReceiver = new BroadcastReceiver()
    {
        // Fired for the local "ConnectionChanged" broadcast registered in onResume, so OK appears
        // or disappears as the connection changes.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Update controls based on new connection status
            updateMenuItem();
        }
    };

    /**
     * Trigger action to update group name
     */
    private void applyGroupName()
    {
        // Get selected name
        String groupName = m_editTextName.getText().toString();

        // Create event
        MsgDataEvent eventData = new MsgDataEvent(MsgDataEvent.EventType.SET_GROUP_NAME, groupName);

        // Trigger group name event
        FragmentManager fm = getSupportFragmentManager();
        // If no fragment is found, nothing is sent and no message is shown.
        SendTaskFragment sendTaskFragment = (SendTaskFragment) fm.findFragmentByTag(GroupNameActivity.TAG_SEND_TASK_FRAGMENT);
        if (sendTaskFragment != null)
        {
            // Send message
            sendTaskFragment.sendMessage(m_serviceConnection, eventData, m_chatId);
        }
    }
}
