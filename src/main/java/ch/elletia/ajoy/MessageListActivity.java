/*
 * Runs the chat screen for one conversation and sends the messages composed in it through an XMPP
 * service connection. onCreate reads the chat from the intent, creates the send, download and
 * register task fragments by tag, and adds the list fragment on first creation. onResume binds the
 * service and registers the connection and buddy-status receivers, and onPause undoes both. Media
 * flows through chained result launchers: picker or camera, then format check, then a creator
 * activity whose result is stored in m_pendingMessage. onBindingChanged sends that pending message
 * once the service is bound. For a number without a Jabber id, sending first goes through an SMS
 * screen, then a registration task, and then a resend.
 */
package ch.elletia.ajoy;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.ProgressBar;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import ch.elletia.ajoy.common.MessageDialog;
import ch.elletia.ajoy.common.SuperpoweredAudioPlayer;
import ch.elletia.ajoy.creator.AudioRecorderActivity;
import ch.elletia.ajoy.creator.ImageCreatorActivity;
import ch.elletia.ajoy.creator.PuzzleCreatorActivity;
import ch.elletia.ajoy.creator.VideoCreatorActivity;
import ch.elletia.ajoy.group.GroupInfoActivity;
import ch.elletia.ajoy.msgdata.MsgData;
import ch.elletia.ajoy.msgdata.MsgDataAudio;
import ch.elletia.ajoy.msgdata.MsgDataAudio.AudioEffect;
import ch.elletia.ajoy.msgdata.MsgDataImage;
import ch.elletia.ajoy.msgdata.MsgDataPuzzle;
import ch.elletia.ajoy.msgdata.MsgDataVideo;
import ch.elletia.ajoy.storage.BuddyStatus;
import ch.elletia.ajoy.storage.DbChat;
import ch.elletia.ajoy.storage.DbContact;
import ch.elletia.ajoy.storage.DbMessage;
import ch.elletia.ajoy.storage.DbNumber;
import ch.elletia.ajoy.storage.DbOccupant;
import ch.elletia.ajoy.storage.DbStorage;
import ch.elletia.ajoy.test.TestSend;
import ch.elletia.ajoy.utilities.BitmapHelper;
import ch.elletia.ajoy.utilities.CommandManager;
import ch.elletia.ajoy.utilities.SoundHelper;
import ch.elletia.ajoy.utilities.StorageHelper;
import ch.elletia.ajoy.utilities.SystemHelper;
import ch.elletia.ajoy.xmpp.XMPPRegistration;
import ch.elletia.ajoy.xmpp.service.XmppService;
import ch.elletia.ajoy.xmpp.service.XmppServiceConnection;

import java.io.File;
import java.util.List;

/**
 * The four implemented interfaces are the callbacks through which the service connection, the
 * content dialog and the send and register task fragments report back to this activity.
 */
public class MessageListActivity extends AppCompatActivity implements
        XmppServiceConnection.Interface,
        MessageContentDialog.ContentDialogListener,
        SendTaskFragment.SendTaskCallbacks,
        RegisterTaskFragment.RegisterTaskCallbacks
{
    private static final String     LOG_TAG = MessageListActivity.class.getSimpleName();

    /**
     * Intent extra keys read in onCreate: the chat id and the number id are longs, and the name
     * and the number are strings.
     */
    public static final String      PARAM_CHAT_ID       = "ChatId";
    public static final String      PARAM_JAB_NUM_ID    = "JabberNumId";
    public static final String      PARAM_NAME          = "Name";
    public static final String      PARAM_NUMBER        = "Number";

    /**
     * Only the number id and the camera target URI are written to the saved state; every other
     * field is rebuilt from the intent when the activity is recreated.
     */
    private static final String     KEY_JABBER_NUMBER_ID = "KEY_JABBER_NUMBER_ID";
    private static final String     KEY_CAPTURED_MEDIA_URI = "KEY_CAPTURED_MEDIA_URI";

    /**
     * Tags used to look up the view-less task fragments, so a recreated activity reuses the
     * fragments that the fragment manager restored instead of adding new ones.
     */
    private static final String     TAG_SEND_TASK_FRAGMENT     = "send_task_fragment";
    private static final String     TAG_DOWNLOAD_TASK_FRAGMENT = "download_task_fragment";
    private static final String     TAG_REGISTER_TASK_FRAGMENT = "register_task_fragment";

    /**
     * File names in the "Temp" folder; validateImageFormat writes converted gallery images to the
     * same TEMP_IMAGE_NAME path that a camera photo uses.
     */
    private static final String     TEMP_IMAGE_NAME = "ImageTemp.jpg";
    private static final String     TEMP_VIDEO_NAME = "VideoTemp.mp4";

    /**
     * Internal codes that pickMedia and takeMedia only use to choose which launcher to start; they
     * are never handed to the system.
     */
    private static final int        AR_PICK_PHOTO = 1;
    private static final int        AR_PICK_VIDEO = 2;
    private static final int        AR_TAKE_PHOTO = 3;
    private static final int        AR_TAKE_VIDEO = 4;

    /**
     * Created in onCreate, bound in onResume and unbound in onPause; every send, download and
     * status check goes through it.
     */
    private XmppServiceConnection   m_serviceConnection = null;
    /**
     * Stays -1 when the intent carries no chat id, and then every database lookup by this id
     * returns no chat.
     */
    private long                    m_chatId = -1;
    /**
     * -1 means the chat's number has no stored Jabber number yet, which
     * isNotRegisteredUserInPrivateChat tests; storeJabberUser sets it after a registration.
     */
    private long                    m_jabberNumId = -1;
    private String                  m_name = "";
    private String                  m_number = "";
    /**
     * Jabber user id built from the number without its first character; empty means a local chat,
     * and then chat states are not sent and the plain name is the title.
     */
    private String                  m_user = "";
    /**
     * File URI that the camera is told to write to; it is kept in the saved state so the result
     * launchers still find it if the activity is recreated while the camera app runs.
     */
    private Uri                     m_capturedMediaUri = null;

    private ProgressBar             m_progressBar = null;
    /**
     * Null until onCreateOptionsMenu runs, so updateMenuItem does nothing before the menu exists.
     */
    private MenuItem                m_menuItemInfo = null;
    private SoundHelper             m_soundSent = null;
    /**
     * Message waiting to be sent, set by the creator result launchers or by sendMessage while the
     * SMS step runs; onBindingChanged sends it and sendMessage clears it.
     */
    private MsgData                 m_pendingMessage = null;
    /**
     * Set when the SMS screen returns OK, read on the next bind, and cleared by registerBuddy so
     * that a registration starts only once per confirmation.
     */
    private boolean                 m_registerBuddy = false;
    /**
     * Test helper that is started when the service binds and the TEST_SEND command is active, and
     * stopped in onPause.
     */
    private TestSend                m_testSend = null;

    /**
     * Request code matched in onRequestPermissionsResult to resume opening the audio recorder.
     */
    private static final int        REQUEST_AUDIO = 0;
    private static final String[]   PERMISSION_AUDIO =
    {
        Manifest.permission.RECORD_AUDIO
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The activity is passed both as the context and as the callback receiver for
        // onBindingChanged.
        m_serviceConnection = new XmppServiceConnection(this, this);

        // Variable initialization
        m_capturedMediaUri = null;
        m_menuItemInfo = null;
        m_pendingMessage = null;
        m_registerBuddy = false;

        // Check, if there is a valid intent ...
        m_chatId = getIntent().getLongExtra(PARAM_CHAT_ID, -1);
        // This value can be overridden below by the saved state, which holds the id stored after a
        // registration during an earlier life of the activity.
        m_jabberNumId = getIntent().getLongExtra(PARAM_JAB_NUM_ID, -1);

        String name = getIntent().getStringExtra(PARAM_NAME);
        // When an extra is absent the field keeps its empty default, so m_name and m_number are
        // never null.
        if (name != null) {
            m_name = name;
        }
        String number = getIntent().getStringExtra(PARAM_NUMBER);
        if (number != null) {
            m_number = number;
            // An empty number leaves m_user empty, which marks the chat as local and makes
            // isNotRegisteredUserInPrivateChat false.
            if (!m_number.isEmpty()) {
                // strip away the '+' sign
                m_user = m_number.substring(1);
            }
        }

        // Check, if there is a saved state to restore ...
        if (savedInstanceState != null)
        {
            // Restore activity state from the saved bundle
            m_jabberNumId = savedInstanceState.getLong(KEY_JABBER_NUMBER_ID, -1);
            m_capturedMediaUri = null;
            // The key exists only if a capture target was set before saving; the string is the one
            // that onSaveInstanceState wrote from the URI.
            if (savedInstanceState.containsKey(KEY_CAPTURED_MEDIA_URI)) {
                String path = savedInstanceState.getString(KEY_CAPTURED_MEDIA_URI);
                m_capturedMediaUri = Uri.parse(path);
            }
        }

        // The sound is played in onMessageSent and also handed to TestSend; it is released in
        // onDestroy.
        m_soundSent = new SoundHelper(this, R.raw.sound_message_sent);

        // Create or find task fragments
        final FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager restores fragments that were added earlier, so
        // each lookup by tag finds the old instance and new ones are added only on first creation.
        SendTaskFragment sendTaskFragment = (SendTaskFragment) fm.findFragmentByTag(TAG_SEND_TASK_FRAGMENT);
        if (sendTaskFragment == null) {
            // Create task fragment
            sendTaskFragment = new SendTaskFragment();
            fm.beginTransaction().add(sendTaskFragment, TAG_SEND_TASK_FRAGMENT).commit();
        }
        DownloadTaskFragment downloadTaskFragment = (DownloadTaskFragment) fm.findFragmentByTag(TAG_DOWNLOAD_TASK_FRAGMENT);
        if (downloadTaskFragment == null) {
            // Create task fragment
            downloadTaskFragment = new DownloadTaskFragment();
            fm.beginTransaction().add(downloadTaskFragment, TAG_DOWNLOAD_TASK_FRAGMENT).commit();
        }
        RegisterTaskFragment registerTaskFragment = (RegisterTaskFragment) fm.findFragmentByTag(TAG_REGISTER_TASK_FRAGMENT);
        if (registerTaskFragment == null) {
            // Create task fragment
            registerTaskFragment = new RegisterTaskFragment();
            fm.beginTransaction().add(registerTaskFragment, TAG_REGISTER_TASK_FRAGMENT).commit();
        }

        // The layout has to be set before the list fragment is placed into its container and
        // before the progress bar is looked up.
        setContentView(R.layout.activity_message_list_container);

        // Skipped on recreation, because the fragment manager then restores the list fragment into
        // the container by itself, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            // Create fragment
            final MessageListFragment fragment = MessageListFragment.newInstance(m_chatId, m_user);

            // Add fragment to the container
            final FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.containerMessageListActivity, fragment).commit();
        }

        m_progressBar = findViewById(R.id.progressBarMessageList);

        // Setup up action bar.
        ActionBar actionBar = getSupportActionBar();
        // Up navigation is handled in onOptionsItemSelected through android.R.id.home.
        actionBar.setDisplayHomeAsUpEnabled(true);

        // TestSend shares the sent sound and the service connection with this activity.
        m_testSend = new TestSend(this, m_soundSent, m_serviceConnection);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Check, if a notification intent arrives for the active chat
        final long oldChatId = getIntent().getLongExtra(PARAM_CHAT_ID, -1);
        final long newChatId = intent.getLongExtra(PARAM_CHAT_ID, -1);
        if (newChatId != oldChatId)
        {
            // We need to recreate MessageListActivity instead of simply calling finish
            finish();
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Clearing the field after release keeps the released player from being reused.
        m_soundSent.release();
        m_soundSent = null;
    }

    @Override
    protected void onResume()
    {
        Log.v(LOG_TAG, "onResume");
        super.onResume();

        // When the helper returns true, the service stays unbound and the receivers stay
        // unregistered for this resume.
        if (SystemHelper.handleBatterySaverMode(this)) {
            // The user shall have the opportunity to exit this app,
            // that's why onResume must not be processed any further
            return;
        }

        // A successful bind calls back onBindingChanged, which refreshes the title and buttons and
        // sends any pending message.
        m_serviceConnection.bindService();

        // These action strings have to match the ones broadcast locally by the service side; both
        // receivers update the title while the activity is in the foreground.
        IntentFilter filterConnection = new IntentFilter("ConnectionChanged");
        LocalBroadcastManager.getInstance(this).registerReceiver(m_ConnectionReceiver, filterConnection);
        IntentFilter filterBuddyStatus = new IntentFilter("BuddyStatusChanged");
        LocalBroadcastManager.getInstance(this).registerReceiver(m_BuddyStatusReceiver, filterBuddyStatus);
    }

    @Override
    protected void onPause()
    {
        Log.v(LOG_TAG, "onPause");

        if (CommandManager.getInstance().isCommandActive(CommandManager.Command.TEST_SEND)) {
            m_testSend.stop();
        }
        // Audio playback is stopped so it does not continue after the chat screen leaves the
        // foreground.
        if (SuperpoweredAudioPlayer.getInstance(this).isPlaybackActive()) {
            SuperpoweredAudioPlayer.getInstance(this).stopPlayback();
        }
        // Reset on each pause, so messages that arrived while this chat was visible are not
        // counted as new.
        clearNewMsgCounter();

        // The receivers are removed before unbinding, so no broadcast can update the title after
        // the connection is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(m_ConnectionReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(m_BuddyStatusReceiver);
        super.onPause();

        m_serviceConnection.unbindService();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saved so that a registration done earlier in this activity's life is not lost and the
        // SMS step is not asked for again.
        outState.putLong(KEY_JABBER_NUMBER_ID, m_jabberNumId);
        if (m_capturedMediaUri != null) {
            outState.putString(KEY_CAPTURED_MEDIA_URI, m_capturedMediaUri.toString());
        }
    }

    /*
     * Implementation of callback from XmppServiceConnection.Interface
     */
    @Override
    public void onBindingChanged(final boolean bound)
    {
        if (bound) {
            // UNDEFINED makes setTitle look up the buddy's current status itself.
            boolean connected = m_serviceConnection.isConnected();
            setTitle(connected, BuddyStatus.UserStatus.UNDEFINED);
            updateButtons(connected);

            // Registration comes first: the pending message stays stored and is sent from
            // onUserRegistered with newUser set to true.
            if (m_registerBuddy) {
                // Register this buddy on the Jabber server
                registerBuddy();
            }
            else if (m_pendingMessage != null) {
                // newUser is false, so for a still unregistered number this leads back to the SMS
                // screen instead of sending.
                sendMessage(m_pendingMessage, false);
            }

            // The test run needs the bound connection, which is why it starts here and not in
            // onCreate.
            if (CommandManager.getInstance().isCommandActive(CommandManager.Command.TEST_SEND)) {
                m_testSend.start(m_chatId);
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // A chat with a number that never got a Jabber id is deleted from the local database when
        // the user leaves it.
        if (isNotRegisteredUserInPrivateChat()) {
            // Remove active chat entry from local database
            final DbStorage storage = new DbStorage(this);
            storage.deleteChat(m_chatId);
        }
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        getMenuInflater().inflate(R.menu.activity_message_list, menu);
        // Stored so updateMenuItem can change the item's visibility later, for example after
        // GroupInfoActivity returns.
        m_menuItemInfo = menu.findItem(R.id.menuMessageListInfo);
        // The info item is shown only when isInfoAvailable confirms that there is a chat and, for
        // groups, membership.
        updateMenuItem();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        final int itemId = item.getItemId();

        // Up is routed through onBackPressed so the same cleanup of unregistered chats applies.
        if (itemId == android.R.id.home) {
            // Respond to the action bar's Up/Home button
            onBackPressed();
            return true;
        }
        else if (itemId == R.id.menuMessageListInfo)
        {
            // Group chats open GroupInfoActivity through a result launcher, so the menu can be
            // updated on return; private chats open the profile of the chat's contact by its
            // Jabber user.
            final DbStorage storage = new DbStorage(this);
            final DbChat chat = storage.getChat(m_chatId);
            if (chat != null)
            {
                if (chat.isGroupChat())
                {
                    // Open GroupInfoActivity
                    final Intent intent = new Intent(this, GroupInfoActivity.class);
                    intent.putExtra("ChatId", m_chatId);
                    intent.putExtra("GroupId", chat.getGroupId());
                    groupInfoActivityResultLauncher.launch(intent);
                }
                else {
                    final DbContact contact = storage.getContact(chat.getContactId(), true);
                    if (contact != null) {
                        // Open ProfileInfoActivity
                        final Intent intent = new Intent(this, ProfileInfoActivity.class);
                        intent.putExtra("User", contact.getJabberUser());
                        intent.putExtra("ChatId", m_chatId);
                        startActivity(intent);
                    }
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMessageContentDialogSelection(final MessageContentDialog.MessageContent messageContent)
    {
        // Gallery and camera choices go through the picker and capture launchers first, puzzles
        // open their creator directly, and audio needs the record permission first.
        switch (messageContent)
        {
            case GALLERY_PHOTO: {
                pickMedia(AR_PICK_PHOTO, "image/*");
                break;
            }
            case GALLERY_VIDEO: {
                pickMedia(AR_PICK_VIDEO, "video/*");
                break;
            }
            case NEW_PHOTO: {
                takeMedia(AR_TAKE_PHOTO, true, TEMP_IMAGE_NAME);
                break;
            }
            case NEW_VIDEO: {
                takeMedia(AR_TAKE_VIDEO, false, TEMP_VIDEO_NAME);
                break;
            }
            case PUZZLE: {
                final Intent intent = new Intent(this, PuzzleCreatorActivity.class);
                puzzleCreatorActivityResultLauncher.launch(intent);
                break;
            }
            case AUDIO: {
                // Ask for the record permission, if it is not granted yet
                final int permissionCheck = ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    final Intent intent = new Intent(this, AudioRecorderActivity.class);
                    audioCreatorActivityResultLauncher.launch(intent);
                }
                else {
                    ActivityCompat.requestPermissions(this, PERMISSION_AUDIO, REQUEST_AUDIO);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_AUDIO)
        {
            // An empty result array is delivered when the request was interrupted; a denial or an
            // empty array leaves the recorder closed.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                // The record permission was granted, start the audio recorder
                final Intent intent = new Intent(this, AudioRecorderActivity.class);
                audioCreatorActivityResultLauncher.launch(intent);
            }
        }
    }

    @Override
    public void onMessageSent(final XmppService.SendResult result, final DbMessage dbMessage, final MsgData msgData)
    {
        // Each result arrives from the send task; only SUCCESS plays the sent sound, and the
        // failures show an error dialog.
        switch (result)
        {
            case SUCCESS: {
                m_soundSent.play();
                break;
            }
            case DATA_INVALID: {
                float sizeInMb;
                // We need to get the content type from the MsgData object, if it exist
                if (msgData != null) {
                    // The limit for the content type is divided twice by 1024 after the float
                    // cast, so a limit of 1572864 shows as 1.5 in the too-big message instead of
                    // being truncated to 1.
                    sizeInMb = (float) XmppService.getOutOfBandLimit(msgData.getContentType()) / 1024 / 1024;
                }
                else {
                    // Without MsgData, as when resending a stored message, the content type comes
                    // from the database message instead.
                    sizeInMb = (float) XmppService.getOutOfBandLimit(dbMessage.getContentType()) / 1024 / 1024;
                }
                MessageDialog.showError(this,
                        String.format(getResources().getString(R.string.message_list_send_media_too_big), sizeInMb));
                break;
            }
            // The missing break lets UPLOAD_FAILED fall through into FATAL_ERROR and show the same
            // error.
            case UPLOAD_FAILED: {
                // Handled the same way as FATAL_ERROR
            }
            case FATAL_ERROR: {
                MessageDialog.showError(this, R.string.message_list_send_failed);
                break;
            }
        }
        // Clear the new message counter
        clearNewMsgCounter();
    }


    /*
     * Implementation of callback from RegisterTaskFragment.RegisterTaskCallbacks
     */
    @Override
    public void onUserRegistered(final XMPPRegistration.Result result)
    {
        // Reverses the orientation lock and the progress bar that registerBuddy set when the
        // registration started.
        lockOrientation(false);
        m_progressBar.setVisibility(View.INVISIBLE);

        switch (result)
        {
            // An existing account is treated like a new one: the number id is stored, the user is
            // added to the roster, and the pending message is sent with newUser set to true so the
            // SMS check is skipped.
            case SUCCESS:
            case INFO_USER_EXISTS: {
                storeJabberUser();
                m_serviceConnection.addUserToRoster(m_user, m_name);
                // We need to resend the message with this user
                sendMessage(m_pendingMessage, true);
                break;
            }
            // The remaining results only show a dialog, and m_pendingMessage stays set without
            // being sent.
            case ERROR_TOO_QUICKLY: {
                MessageDialog.showError(this, R.string.registration_too_quickly);
                break;
            }
            case ERROR_SERVER_TIMEOUT: {
                MessageDialog.showError(this, R.string.connection_general_error);
                break;
            }
            default: {
                MessageDialog.showError(this, R.string.message_list_register_error);
                break;
            }
        }
    }


    /*
     * Public methods
     */

    public void sendChatStateComposing(final boolean visible, final boolean sendImmediately) {
        // Chat states are sent only while connected, for a real remote user, and when that user's
        // status is ACTIVE or COMPOSING.
        if (!m_serviceConnection.isConnected()) {
            // In the case of a disconnect, the menu items and the buttons are already disabled
            return;
        }
        if (m_user.isEmpty()) {
            // This is just a local chat with nobody on the other side
            return;
        }
        final BuddyStatus.UserStatus status = BuddyStatus.getInstance(this).getStatusOfUser(m_user);
        if ((status == BuddyStatus.UserStatus.ACTIVE) || (status == BuddyStatus.UserStatus.COMPOSING))
        {
            // sendImmediately calls the connection directly, otherwise the send task fragment does
            // the work; if that fragment is missing, nothing is sent.
            if (sendImmediately) {
                // Send the chat state immediately
                m_serviceConnection.sendChatState(visible, m_user);
            } else {
                // Send the chat state via the send task fragment
                final SendTaskFragment sendFragment = (SendTaskFragment) getSupportFragmentManager().findFragmentByTag(
                        TAG_SEND_TASK_FRAGMENT);
                if (sendFragment != null) {
                    sendFragment.sendChatState(m_serviceConnection, visible, m_user);
                }
            }
        }
    }

    public void sendMessage(final MsgData msgData, final boolean newUser)
    {
        // A null message, such as m_pendingMessage after the SMS screen was cancelled, is ignored.
        if (msgData == null) {
            return;
        }
        // The message is kept and the SMS screen is opened; the flow continues in
        // sendSmsActivityResultLauncher, then onBindingChanged, registerBuddy and
        // onUserRegistered.
        if (isNotRegisteredUserInPrivateChat() && !newUser) {
            // We save the pending message and let the user send an SMS first
            m_pendingMessage = msgData;
            final Intent intent = new Intent(this, SendSmsActivity.class);
            intent.putExtra("Name", m_name);
            intent.putExtra("Number", m_number);
            sendSmsActivityResultLauncher.launch(intent);
        }
        else {
            // Cleared before handing the message over, so a later bind does not send it a second
            // time.
            m_pendingMessage = null;
            final SendTaskFragment sendFragment = (SendTaskFragment) getSupportFragmentManager().findFragmentByTag(
                    TAG_SEND_TASK_FRAGMENT);
            if (sendFragment != null) {
                // The send task reports its result through onMessageSent.
                sendFragment.sendMessage(m_serviceConnection, msgData, m_chatId);
            }
        }
    }

    /**
     * Unlike sendMessage, a resend requires a live connection and skips the SMS and registration
     * check, passing the stored database message to the send task.
     */
    public void resendMessage(final DbMessage dbMessage)
    {
        if (dbMessage == null) {
            return;
        }
        if (!m_serviceConnection.isConnected()) {
            return;
        }
        final SendTaskFragment sendFragment = (SendTaskFragment) getSupportFragmentManager().findFragmentByTag(
                TAG_SEND_TASK_FRAGMENT);
        if (sendFragment != null) {
            sendFragment.sendMessage(m_serviceConnection, dbMessage, m_chatId);
        }
    }

    /**
     * Downloads are dropped while disconnected; otherwise the download task fragment receives the
     * stored message together with the connection.
     */
    public void downloadMessage(final DbMessage dbMessage)
    {
        if (dbMessage == null) {
            return;
        }
        if (!m_serviceConnection.isConnected()) {
            return;
        }
        final DownloadTaskFragment downloadFragment = (DownloadTaskFragment) getSupportFragmentManager().findFragmentByTag(
                TAG_DOWNLOAD_TASK_FRAGMENT);
        if (downloadFragment != null) {
            downloadFragment.downloadMessage(m_serviceConnection, dbMessage);
        }
    }

    public void updateTitle()
    {
        // UNDEFINED makes setTitle read the buddy's stored status.
        setTitle(m_serviceConnection.isConnected(), BuddyStatus.UserStatus.UNDEFINED);
    }

    /**
     * The chat is read from the database each time, and it is written back only when the counter
     * is not already zero.
     */
    public void clearNewMsgCounter()
    {
        final DbStorage storage = new DbStorage(this);
        final DbChat chat = storage.getChat(m_chatId);
        if (chat != null)
        {
            if (chat.getNewMsgCount() != 0)
            {
                chat.setNewMsgCount(0);
                storage.updateChat(chat);
            }
        }
    }


    /*
     * Picks an image or a video from local content
     */
    private void pickMedia(final int request, final String type) {
        // ACTION_GET_CONTENT with a MIME pattern lets the user choose any content of that kind,
        // and EXTRA_LOCAL_ONLY asks for items already on the device.
        Intent intentPick = new Intent(Intent.ACTION_GET_CONTENT);
        intentPick.setType(type);
        intentPick.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intentPick.setFlags(0);

        // Any request code other than the two pick codes starts nothing.
        if (request == AR_PICK_PHOTO) {
            pickImageActivityResultLauncher.launch(intentPick);
        } else if (request == AR_PICK_VIDEO) {
            pickVideoActivityResultLauncher.launch(intentPick);
        }
    }

    private void takeMedia(final int request, final boolean takePhoto, final String filename) {
        // Without a camera feature the method returns with no message to the user.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            return;
        }
        // In this class we use external public media files.
        m_capturedMediaUri = StorageHelper.getExternalPublicFileUri(this, "Temp", filename);
        Uri capturedMediaContentUri = StorageHelper.getExternalPublicFileContentUri(this, "Temp", filename);

        // Any missing URI or path means external storage is not usable, so the capture is not
        // started.
        if ((m_capturedMediaUri == null) || (m_capturedMediaUri.getPath() == null) ||
                (capturedMediaContentUri == null))
        {
            MessageDialog.showError(this, R.string.message_ext_storage_error);
            return;
        }

        final File capturedMediaFile = new File(m_capturedMediaUri.getPath());
        if (capturedMediaFile.exists()) {
            // We make sure that we get a new file
            capturedMediaFile.delete();
        }
        final Intent intentTake;
        if (takePhoto) {
            intentTake = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        } else {
            intentTake = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        }

        // Before Android 7 (N) a file URI may be given to the camera; from N on only the content
        // URI is passed, with read and write grants, because file URIs cannot be shared with other
        // apps there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
        {
            // On API 23 no output path is given for videos
            boolean bAndroid6 = false;
            // bAndroid6 is true only for video on API 23, so photos on 23 and both kinds on older
            // versions still get the file URI as output.
            if (!takePhoto && (Build.VERSION.SDK_INT == Build.VERSION_CODES.M)) {
                bAndroid6 = true;
            }
            if (!bAndroid6) {
                intentTake.putExtra(MediaStore.EXTRA_OUTPUT, m_capturedMediaUri);
            }
            // In case of bAndroid6 the video is copied to the captured media path after recording.
        }
        else
        {
            intentTake.putExtra(MediaStore.EXTRA_OUTPUT, capturedMediaContentUri);
            intentTake.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        // The camera result is handled by the launcher that matches the request code; other codes
        // start nothing.
        if (request == AR_TAKE_PHOTO) {
            takePhotoActivityResultLauncher.launch(intentTake);
        } else if (request == AR_TAKE_VIDEO) {
            takeVideoActivityResultLauncher.launch(intentTake);
        }
    }

    private void registerBuddy() {
        // The screen is held at its current rotation until onUserRegistered unlocks it.
        lockOrientation(true);
        // Cleared first, so a bind that happens during the registration does not start a second
        // one.
        m_registerBuddy = false;

        m_progressBar.setVisibility(View.VISIBLE);
        RegisterTaskFragment registerFragment = (RegisterTaskFragment) getSupportFragmentManager().findFragmentByTag(
                TAG_REGISTER_TASK_FRAGMENT);
        if (registerFragment != null) {
            // The result comes back through onUserRegistered.
            registerFragment.registerUser(m_user);
        }
    }

    /**
     * Finds the chat's contact and the contact number whose text equals m_number exactly, then
     * stores that number's id in the field and in the contact. It returns false when the chat, the
     * contact or a matching number is missing, or when the update fails.
     */
    private boolean storeJabberUser() {
        boolean result = false;
        final DbStorage storage = new DbStorage(this);
        final DbChat chat = storage.getChat(m_chatId);
        if (chat != null) {
            final DbContact contact = storage.getContact(chat.getContactId(), true);
            if (contact != null) {
                final List<DbNumber> dbNumbers = contact.getNumbers();
                for (DbNumber number : dbNumbers) {
                    // Walk through all the numbers until we find the number for this contact
                    if (number.getNumber().equals(m_number)) {
                        // m_jabberNumId is set before the update, so
                        // isNotRegisteredUserInPrivateChat turns false for this activity even if
                        // the database write fails.
                        m_jabberNumId = number.getNumberId();
                        contact.setJabberNumId(m_jabberNumId);
                        result = storage.updateContact(contact);
                        break;
                    }
                }
            }
        }
        if (!result) {
            Log.e(LOG_TAG, "Failed to store jabber user");
        }
        return result;
    }

    private void setTitle(final boolean connected, final BuddyStatus.UserStatus userStatus)
    {
        // Offline shows a fixed text, and a local chat shows the plain name; otherwise the title
        // is colored by the buddy's status.
        if (connected) {
            if (m_user.isEmpty()) {
                // There is no JID assigned to this chat, just the name
                getSupportActionBar().setTitle(m_name);
            }
            else {
                // The title shall reflect the current user state
                String name             = m_name;
                int    color            = ContextCompat.getColor(this, R.color.secondary_color);
                BuddyStatus.UserStatus  currentUserStatus;
                // Receivers of a status broadcast pass the new status directly; every other caller
                // passes UNDEFINED so the stored status is looked up.
                if (userStatus == BuddyStatus.UserStatus.UNDEFINED) {
                    currentUserStatus = BuddyStatus.getInstance(this).getStatusOfUser(m_user);
                } else {
                    currentUserStatus = userStatus;
                }
                if ((currentUserStatus == BuddyStatus.UserStatus.ACTIVE) ||
                        (currentUserStatus == BuddyStatus.UserStatus.COMPOSING))
                {
                    // We only show the first name, to make sure, that there is place for the status
                    String[] nameSeparated = m_name.split(" ");
                    name = nameSeparated[0];
                    if (currentUserStatus == BuddyStatus.UserStatus.ACTIVE) {
                        // Color green with "Online" as postfix
                        name += " " + this.getResources().getString(R.string.user_status_online);
                    } else {
                        // Color green with "Composing" as postfix
                        name += " " + this.getResources().getString(R.string.user_status_composing);
                    }
                    color = ContextCompat.getColor(this, R.color.online_status);
                }
                Spannable titleSpannable = new SpannableString(name);
                // The span covers the whole title, so the name and the status suffix share one
                // color.
                titleSpannable.setSpan(new ForegroundColorSpan(color), 0,
                        titleSpannable.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                getSupportActionBar().setTitle(titleSpannable);
            }
        } else {
            getSupportActionBar().setTitle(R.string.message_list_offline);
        }
    }

    private void updateMenuItem() {
        if (m_menuItemInfo != null) {
            m_menuItemInfo.setVisible(isInfoAvailable());
        }
    }

    private void updateButtons(final boolean connected) {
        // The list fragment is found by its container id; it can be null before it has been added,
        // and then nothing changes.
        final MessageListFragment fragment = (MessageListFragment) getSupportFragmentManager().findFragmentById(
                R.id.containerMessageListActivity);
        if (fragment != null) {
            fragment.updateButtons(connected);
        }
    }

    private void lockOrientation(final boolean lock) {
        // The current rotation is mapped to the matching fixed orientation, for example
        // ROTATION_90 to landscape and ROTATION_270 to reverse landscape; other values leave the
        // orientation as it is.
        if (lock) {
            Display display = getWindowManager().getDefaultDisplay();
            int rotation = display.getRotation();
            switch (rotation) {
                case Surface.ROTATION_0:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case Surface.ROTATION_90:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case Surface.ROTATION_180:
                    // Only available from API level 9 on
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    break;
                case Surface.ROTATION_270:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
            }
        }
        else {
            // UNSPECIFIED hands the orientation back to the system.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Returns a URI the image creator can read: a ".jpg" URI as it is, otherwise the image decoded
     * at full size and re-saved as a JPEG at quality 100 in the Temp file. Null means the decode,
     * the path or the save failed. For example, a ".JPEG" file does not equal "jpg", so it is
     * re-encoded too.
     */
    private Uri validateImageFormat(final Uri pickedBitmapUri) {
        Uri result = null;
        // First, check, if it's a JPG file ...
        if (StorageHelper.getFileExtension(this, pickedBitmapUri).equalsIgnoreCase("jpg")) {
            // Now, we simply hope, that the JPG file is really valid !!!
            result = pickedBitmapUri;
        } else {
            // Here the sample size is set to 1, because the resolution of the image must not be changed
            final Bitmap bitmap = BitmapHelper.decodeFixedSampledBitmapFromFile(this, pickedBitmapUri, 1);
            if (bitmap == null) {
                // Return null
            }
            else {
                // If it's not a JPG file, we store the picked image under a name, that
                // is supported by the ImageCreatorActivity as a valid JPG file
                Uri jpegUri = StorageHelper.getExternalPublicFileUri(this, "Temp", TEMP_IMAGE_NAME);
                if ((jpegUri == null) || (jpegUri.getPath() == null)) {
                    // Return null
                } else {
                    final File jpegFile = new File(jpegUri.getPath());
                    if (!StorageHelper.saveJPEGExternal(bitmap, jpegFile, 100)) {
                        // Return null
                    } else {
                        bitmap.recycle();
                        result = jpegUri;
                    }
                }
            }
        }
        return result;
    }


    /**
     * Only the extensions "m4v" and "mp4" are accepted, in any letter case; every other video
     * returns null, and the caller then shows the not-supported error.
     */
    private Uri validateVideoFormat(final Uri pickedMovieUri) {
        Uri result = null;
        // Check, if it's a valid MP4 file ...
        String extension = StorageHelper.getFileExtension(this, pickedMovieUri);
        if (extension.equalsIgnoreCase("m4v") || extension.equalsIgnoreCase("mp4")) {
            // Now, we simply hope, that the MP4 file is really valid !!!
            result = pickedMovieUri;
        }
        return result;
    }

    /**
     * True for a private chat with a number but no stored Jabber number id, for example a number
     * given and an id of -1; a local chat with an empty number gives false.
     */
    private boolean isNotRegisteredUserInPrivateChat() {
        return !m_number.isEmpty() && (m_jabberNumId == -1);
    }

    /**
     * The user's own Jabber name from the default preferences, or an empty string when it is not
     * set.
     */
    private String getMyUserID() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPref.getString("jabber_user_name", "");
    }

    /**
     * A private chat always has info; a group has info only while the own user appears among its
     * occupants; a missing chat has none.
     */
    private boolean isInfoAvailable() {
        final DbStorage storage = new DbStorage(this);
        final DbChat chat = storage.getChat(m_chatId);
        if (chat != null) {
            if (chat.isGroupChat()) {
                final List<DbOccupant> dbOccupants = storage.getOccupantList(chat.getGroupId());
                if (dbOccupants != null) {
                    final String user = getMyUserID();
                    // Walk through all the occupants until we find myself
                    for (DbOccupant occupant : dbOccupants) {
                        if (occupant.getUser().equals(user)) {
                            return true;
                        }
                    }
                }
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    private void logFile(final Uri uri) {
        // Only the path is logged; a URI without a path logs an error instead.
        String path = uri.getPath();
        if (path != null) {
            Log.d(LOG_TAG, path);
        } else {
            Log.e(LOG_TAG, "Failed to log file");
        }
    }

    /*
     * Broadcast receiver for connection state
     */
    private final BroadcastReceiver m_ConnectionReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // A missing "Connected" extra counts as disconnected, which shows the offline title
            // and disables the buttons.
            final boolean connected = intent.getBooleanExtra("Connected", false);
            setTitle(connected, BuddyStatus.UserStatus.UNDEFINED);
            updateButtons(connected);
        }
    };

    /*
     * Broadcast receiver for status changes
     */
    private final BroadcastReceiver m_BuddyStatusReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // Broadcasts for other users are ignored; for this chat's user the title uses the
            // status from the broadcast, and the list shows the typing indicator only while it is
            // COMPOSING.
            final String user = intent.getStringExtra("User");
            if (user != null)
            {
                if (user.equals(m_user))
                {
                    BuddyStatus.UserStatus status = (BuddyStatus.UserStatus) intent.getSerializableExtra("Status");
                    setTitle(true, status);
                    final MessageListFragment fragment = (MessageListFragment) getSupportFragmentManager().findFragmentById(
                            R.id.containerMessageListActivity);
                    if (fragment != null) {
                        final MessageListAdapter adapter = (MessageListAdapter) fragment.getListAdapter();
                        if (adapter != null) {
                            adapter.showComposing(status == BuddyStatus.UserStatus.COMPOSING);
                        }
                    }
                }
            }
        }
    };

    /*
     * Callback function for imageCreatorActivityResultLauncher
     * Used for AR_PICK_PHOTO (after ImageCreatorActivity) and AR_TAKE_PHOTO
     */
    private final ActivityResultLauncher<Intent> imageCreatorActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Stores the finished image as the pending message, which is sent on the next
                // bind; a cancel opens the gallery picker again, even when the image came from the
                // camera.
                if (result.getResultCode() == RESULT_OK)
                {
                    final Intent data = result.getData();
                    final Uri mediaUri = data.getParcelableExtra("MediaUri");
                    final int wrappingId = data.getIntExtra("WrappingId", 0);
                    final boolean isReducedQuality = data.getBooleanExtra("ReducedQuality", false);
                    m_pendingMessage = new MsgDataImage(this, mediaUri);
                    m_pendingMessage.setPackageCover(wrappingId);
                    m_pendingMessage.setIsReducedQuality(isReducedQuality);
                }
                else if (result.getResultCode() == RESULT_CANCELED) {
                    pickMedia(AR_PICK_PHOTO, "image/*");
                }
            }
    );

    /*
     * Callback function for videoCreatorActivityResultLauncher
     * Used for AR_PICK_VIDEO (after VideoCreatorActivity) and AR_TAKE_VIDEO
     */
    private final ActivityResultLauncher<Intent> videoCreatorActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Same pattern as the image creator: the result becomes the pending video message,
                // and a cancel goes back to the gallery picker.
                if (result.getResultCode() == RESULT_OK)
                {
                    final Intent data = result.getData();
                    final Uri mediaUri = data.getParcelableExtra("MediaUri");
                    final int wrappingId = data.getIntExtra("WrappingId", 0);
                    m_pendingMessage = new MsgDataVideo(this, mediaUri);
                    m_pendingMessage.setPackageCover(wrappingId);
                }
                else if (result.getResultCode() == RESULT_CANCELED) {
                    pickMedia(AR_PICK_VIDEO, "video/*");
                }
            }
    );

    /*
     * Callback function for audioCreatorActivityResultLauncher
     * Used for REQUEST_AUDIO - explicitly with AudioRecorderActivity
     */
    private final ActivityResultLauncher<Intent> audioCreatorActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // The effect's int value is mapped back to an AudioEffect, with INVALID's value as
                // the default; a cancel leaves the pending message unchanged.
                if (result.getResultCode() == RESULT_OK)
                {
                    final Intent data = result.getData();
                    final Uri audioUri = data.getParcelableExtra("AudioUri");
                    final float audioDuration = data.getFloatExtra("AudioDuration", 0);
                    AudioEffect audioEffect = AudioEffect.getType(
                            data.getIntExtra("AudioEffect", AudioEffect.INVALID.getValue()));
                    m_pendingMessage = new MsgDataAudio(this, audioUri, audioDuration, audioEffect);
                }
            }
    );


    /*
     * Callback function for puzzleCreatorActivityResultLauncher
     * Used for the puzzle creator
     */
    private final ActivityResultLauncher<Intent> puzzleCreatorActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Grid count and grid order are taken as the puzzle creator returned them and
                // stored with the image URI in the pending puzzle message.
                if (result.getResultCode() == RESULT_OK)
                {
                    Intent data = result.getData();
                    final Uri mediaUri = data.getParcelableExtra("MediaUri");
                    final int gridCount = data.getIntExtra("GridCount", 0);
                    final int[] gridOrder = data.getIntArrayExtra("GridOrder");
                    m_pendingMessage = new MsgDataPuzzle(this, mediaUri, gridCount, gridOrder);
                }
            }
    );

    /*
     * Callback function for pickImageActivityResultLauncher (pick from gallery)
     * Used for AR_PICK_PHOTO (before ImageCreatorActivity)
     */
    private final ActivityResultLauncher<Intent> pickImageActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // The picked URI is logged and checked for format; a usable image opens the image
                // creator with NavigateBack set, while an unsupported one shows an error.
                if (result.getResultCode() == RESULT_OK)
                {
                    Uri pickedMediaUri = result.getData().getData();
                    if (pickedMediaUri != null) {
                        logFile(pickedMediaUri);
                        pickedMediaUri = validateImageFormat(pickedMediaUri);
                        if (pickedMediaUri == null) {
                            MessageDialog.showError(this, R.string.message_list_media_not_supported);
                        }
                        else {
                            final Intent intent = new Intent(this, ImageCreatorActivity.class);
                            intent.putExtra("NavigateBack", true);
                            intent.putExtra("MediaUri", pickedMediaUri);
                            imageCreatorActivityResultLauncher.launch(intent);
                        }
                    }
                }
            });

    /*
     * Callback function for pickVideoActivityResultLauncher (pick from gallery)
     * Used for AR_PICK_VIDEO (before VideoCreatorActivity)
     */
    private final ActivityResultLauncher<Intent> pickVideoActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Video picks follow the same steps, with validateVideoFormat deciding by
                // extension and the video creator opened on success.
                if (result.getResultCode() == RESULT_OK)
                {
                    Uri pickedMediaUri = result.getData().getData();
                    if (pickedMediaUri != null) {
                        logFile(pickedMediaUri);
                        pickedMediaUri = validateVideoFormat(pickedMediaUri);
                        if (pickedMediaUri == null) {
                            MessageDialog.showError(this, R.string.message_list_media_not_supported);
                        }
                        else {
                            final Intent intent = new Intent(this, VideoCreatorActivity.class);
                            intent.putExtra("NavigateBack", true);
                            intent.putExtra("MediaUri", pickedMediaUri);
                            videoCreatorActivityResultLauncher.launch(intent);
                        }
                    }
                }
            });

    /*
     * Callback function for takePhotoActivityResultLauncher (take picture with camera)
     * Used for AR_TAKE_PHOTO (before ImageCreatorActivity)
     */
    private final ActivityResultLauncher<Intent> takePhotoActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // The camera wrote to m_capturedMediaUri, which may come from the saved state if
                // the activity was recreated, and that file is handed to the image creator.
                if (result.getResultCode() == RESULT_OK)
                {
                    final String capturedMediaPath = m_capturedMediaUri.getPath();
                    if (capturedMediaPath != null)
                    {
                        Log.d(LOG_TAG, capturedMediaPath);
                        final Intent intent = new Intent(this, ImageCreatorActivity.class);
                        intent.putExtra("MediaUri", m_capturedMediaUri);
                        imageCreatorActivityResultLauncher.launch(intent);
                    }
                }
            });

    /*
     * Callback function for takeVideoActivityResultLauncher (take video with camera)
     * Used for AR_TAKE_VIDEO (before VideoCreatorActivity)
     */
    private final ActivityResultLauncher<Intent> takeVideoActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK)
                {
                    final String capturedMediaPath = m_capturedMediaUri.getPath();
                    if (capturedMediaPath != null)
                    {
                        Log.d(LOG_TAG, capturedMediaPath);
                        boolean handleAndroid6 = false;
                        // On API 23 no output path was given, so the camera's own file is copied
                        // to the captured path and then deleted; only if both steps succeed is the
                        // creator opened, and on 23 a failure opens nothing.
                        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                            Intent data = result.getData();
                            if ((data != null) && (data.getData() != null)) {
                                Uri videoUri = data.getData();
                                if (videoUri.getPath() != null) {
                                    // For this case we have to move the file to the correct path and delete the original
                                    handleAndroid6 = true;
                                    File tempFile = new File(videoUri.getPath());
                                    // NOTE: In this case we do NOT set m_capturedMediaUri to videoUri !!!
                                    File capturedMediaFile = new File(capturedMediaPath);
                                    if (!StorageHelper.copyFile(tempFile, capturedMediaFile) ||
                                            !tempFile.delete()) {
                                        handleAndroid6 = false;
                                    }
                                }
                            }
                        }
                        final Intent intent = new Intent(this, VideoCreatorActivity.class);
                        // On versions other than 23 the camera already wrote to the captured path,
                        // so the creator always opens there.
                        if ((Build.VERSION.SDK_INT != Build.VERSION_CODES.M) || handleAndroid6) {
                            intent.putExtra("MediaUri", m_capturedMediaUri);
                            videoCreatorActivityResultLauncher.launch(intent);
                        }
                    }
                }
            });

    /*
     * Callback function for sendSmsActivityResultLauncher
     */
    private final ActivityResultLauncher<Intent> sendSmsActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Registration waits for the next bind, which happens when this activity resumes
                // and onBindingChanged sees the flag; any other result drops the pending message.
                if (result.getResultCode() == RESULT_OK) {
                    // In principle the user has confirmed that the SMS has been sent ...
                    m_registerBuddy = true;
                } else {
                    m_pendingMessage = null;
                }
            }
    );

    /*
     * Callback function for groupInfoActivityResultLauncher
     * (updates the info menu item)
     */
    private final ActivityResultLauncher<Intent> groupInfoActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // A changed group can change whether the own user is still an occupant, so the
                // info item's visibility is checked again.
                if (result.getResultCode() == RESULT_OK) {
                    updateMenuItem();
                }
            }
    );
}
