/*
 * Drives the chat screen's per-row actions under Robolectric against running servers, with a Smack
 * connection acting as the other phone. Each test sets up a message state, either in the database
 * directly or by sending over the other connection. It then opens the screen through
 * MessageListTest.openChat, waits for the row with MessageListTest.row, and taps the row or picks
 * an action from the bar that opens. setUp registers this user, binds and connects XmppService and
 * logs in the second user, and tearDown resets TestHost so every test starts over.
 */
package ch.elletia.ajoy;

import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.ActionMenuView;

import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import ch.elletia.ajoy.group.SendStatusActivity;
import ch.elletia.ajoy.http.FileUpload;
import ch.elletia.ajoy.msgdata.MsgDataFactory;
import ch.elletia.ajoy.msgdata.MsgDataImage;
import ch.elletia.ajoy.msgdata.MsgDataPlain;
import ch.elletia.ajoy.storage.DbChat;
import ch.elletia.ajoy.storage.DbGroup;
import ch.elletia.ajoy.storage.DbMessage;
import ch.elletia.ajoy.storage.DbOccupant;
import ch.elletia.ajoy.storage.DbStorage;
import ch.elletia.ajoy.xmpp.XMPPMessage;
import ch.elletia.ajoy.xmpp.service.XmppService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The long-press actions of a message row and the resend of a failed send.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageListActionsTest
{
    private XmppService m_service;
    private XMPPTCPConnection m_phone;
    private String m_me;
    private String m_other;
    /**
     * Works on the same database the activity and service use, so rows inserted here show up in
     * the list and status changes made by the service can be polled.
     */
    private final DbStorage m_db = new DbStorage(TestHost.app());

    @Before
    public void setUp() throws Exception
    {
        m_me = TestHost.register();
        m_service = TestHost.bindService();
        // connect(true) must succeed before any chat opens; otherwise every send below would only
        // fail after its timeout.
        assertTrue(m_service.connect(true));
        m_other = TestHost.newUser();
        m_phone = TestHost.otherPhone(m_other);
    }

    @After
    public void tearDown() throws Exception
    {
        TestHost.reset();
    }

    @Test
    public void failedTextIsResentOnTapThenCopiedAndDeleted() throws Exception
    {
        // Created before anything is sent so no stanza is missed; it gathers only stanzas carrying
        // an elletia:ajoy extension.
        StanzaCollector inbox = m_phone.createStanzaCollector(new StanzaExtensionFilter("elletia:ajoy"));
        // The returned Intent opens the chat with the other user, and its PARAM_CHAT_ID extra is
        // the chat row id the message below is filed under.
        Intent intent = TestHost.chatWith(m_other, true);
        // A send that failed: the row as the service leaves it
        DbMessage failed = MsgDataFactory.createDbMessageForMsgData(TestHost.app(), new MsgDataPlain("Try again"),
                intent.getLongExtra(MessageListActivity.PARAM_CHAT_ID, -1));
        failed.setOutbound(true);
        failed.setStatus(DbMessage.Status.SEND_FAILED);
        // Inserted before the activity opens, so this failed message is the first row the list
        // shows, at position 0.
        m_db.insertMessage(failed);
        MessageListActivity activity = MessageListTest.openChat(intent);

        // Tapping the own-side avatar of the failed row starts the resend; row() first waits until
        // the status text contains Failed, so the click lands on a bound view.
        MessageListTest.row(activity, 0, "Failed").findViewById(R.id.imageViewMsgListUserMe).performClick();
        // Waits up to 20 seconds and fails the test if nothing arrives, so a missing resend fails
        // here instead of hanging.
        assertEquals("Try again", inbox.<Message>nextResultOrThrow(20000).getBody());
        // Blocks until row 0 reads Sent, showing that the list picked up the status the resend
        // stored.
        MessageListTest.row(activity, 0, "Sent");

        // Long-presses row 0 and picks Copy; the clipboard must then hold exactly the message
        // text.
        act(activity, 0, R.id.cabMessageListCopy);
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("Try again", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Delete takes effect asynchronously, so the list count is polled down to zero before the
        // database is checked for the message.
        act(activity, 0, R.id.cabMessageListDelete);
        ListView list = activity.findViewById(android.R.id.list);
        TestHost.idleUntil(() -> list.getAdapter().getCount() == 0, 20000);
        assertNull(m_db.getMessage(failed.getMsgId()));
    }

    @Test
    public void failedDownloadIsRetriedOnTapThenSharedAndSaved() throws Exception
    {
        // The phone's storage is mounted, and it has a gallery
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers Gallery under the MediaStore authority, so saving to the gallery writes into
        // Gallery.m_file, which the test can read back.
        Gallery gallery = Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        Intent intent = TestHost.chatWith(m_other, true);
        long chatId = intent.getLongExtra(MessageListActivity.PARAM_CHAT_ID, -1);
        MessageListActivity activity = MessageListTest.openChat(intent);
        // The other phone sends a picture whose upload has not finished yet: the download fails
        File jpeg = new File(activity.getCacheDir(), "picture.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg))
        {
            // A real 40 by 30 JPEG gives the message a file with a known length to compare against
            // after share and save.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        MsgDataImage image = new MsgDataImage(activity, Uri.fromFile(jpeg));
        XMPPMessage message = MsgDataFactory.createXmppMessageForMsgData(activity, image);
        // Addressed to this user's bare JID on the service's domain, so the running service
        // receives it as a message from the other user.
        message.getBase().setTo(JidCreate.from(m_me + "@" + XmppService.XMPP_DOMAIN));
        m_phone.sendStanza(message.getBase());

        // Waiting for Failed first ensures the first download attempt has ended before the upload
        // makes the file available.
        View failed = MessageListTest.row(activity, 0, "Failed");
        // Puts the same JPEG on the server the message points at, so a second download can
        // succeed.
        assertTrue(FileUpload.upload(jpeg.getPath(), image.getOutOfBandFileServer(), 0));
        // Tapping the other side's avatar on the failed row retries the download.
        failed.findViewById(R.id.imageViewMsgListUserOther).performClick();
        // The chat's last message id points at the received picture; its stored status is polled
        // until it becomes RECEIVED.
        TestHost.idleUntil(() -> m_db.getMessage(m_db.getChat(chatId).getLastMsgId()).getStatus() == DbMessage.Status.RECEIVED,
                20000);

        // The started activity carries the real intent inside its EXTRA_INTENT, the way a chooser
        // intent wraps its target.
        act(activity, 0, R.id.cabMessageListShare);
        Intent share = shadowOf(TestHost.app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared stream must open through the content resolver and have the same size as the
        // original JPEG.
        try (ParcelFileDescriptor shared = activity.getContentResolver().openFileDescriptor(
                share.getParcelableExtra(Intent.EXTRA_STREAM), "r"))
        {
            assertEquals(jpeg.length(), shared.getStatSize());
        }

        // Save inserts into Gallery and then writes through Gallery.openFile; the toast and the
        // length of Gallery.m_file show the whole picture arrived.
        act(activity, 0, R.id.cabMessageListSave);
        assertEquals("Saved to the gallery", ShadowToast.getTextOfLatestToast());
        assertEquals(jpeg.length(), gallery.m_file.length());
    }

    @Test
    public void pictureLoadingAgainInAFailedRowOpensNothingOnTap()
    {
        Intent intent = TestHost.chatWith(m_other, true);
        // A picture whose download failed: its row shows the question mark, a tap the error
        DbMessage picture = new DbMessage(intent.getLongExtra(MessageListActivity.PARAM_CHAT_ID, -1));
        picture.setContentType(DbMessage.ContentType.IMAGE);
        picture.setStatus(DbMessage.Status.REC_FAILED);
        m_db.insertMessage(picture);
        MessageListActivity activity = MessageListTest.openChat(intent);
        // Kept so that the same View object can be compared after the status change.
        View row = MessageListTest.row(activity, 0, "Failed");

        // Its download runs again: the same row shows the loading picture, and a tap opens nothing
        picture.setStatus(DbMessage.Status.RECEIVING);
        // Changing the stored status must rebind the existing row; assertSame checks that the list
        // returns the very same View for position 0.
        m_db.updateMessage(picture);
        assertSame(row, MessageListTest.row(activity, 0, "Receiving"));
        // While the picture is receiving, a tap must not bring up the error a failed picture
        // shows, so no alert dialog may exist at all.
        row.findViewById(R.id.imageViewMsgListImageBubble).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void infoOfOwnGroupMessageOpensItsSendStatus() throws Exception
    {
        // The group, its two occupants and a chat tied to the group id are written straight to the
        // database, so the screen opens as a group chat.
        DbGroup group = new DbGroup(m_me, "Friends", "key" + m_me, null);
        m_db.insertGroup(group);
        m_db.insertOccupant(new DbOccupant(group.getGroupId(), m_me, true));
        m_db.insertOccupant(new DbOccupant(group.getGroupId(), m_other, false));
        DbChat chat = new DbChat();
        chat.setGroupId(group.getGroupId());
        m_db.insertChat(chat);
        MessageListActivity activity = MessageListTest.openChat(new Intent(TestHost.app(), MessageListActivity.class)
                .putExtra(MessageListActivity.PARAM_CHAT_ID, chat.getChatId())
                .putExtra(MessageListActivity.PARAM_NAME, "Friends"));
        ((EditText) activity.findViewById(R.id.editTextMsgBarInput)).setText("Hello all");
        activity.findViewById(R.id.buttonMsgBarSend).performClick();
        // The sent row carries its message's database id in the tag_message_id tag; an empty
        // status matches any bound row.
        long messageId = (Long) MessageListTest.row(activity, 0, "").getTag(R.id.tag_message_id);

        // Info on an own group message must start SendStatusActivity with that message's id under
        // the MessageId key.
        act(activity, 0, R.id.cabMessageListInfo);
        Intent info = shadowOf(TestHost.app()).getNextStartedActivity();
        assertEquals(SendStatusActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(messageId, info.getLongExtra("MessageId", -1));
    }

    /** Long-presses the row and picks the action of the bar that opens. */
    private static void act(MessageListActivity activity, int position, int actionId)
    {
        ListView list = activity.findViewById(android.R.id.list);
        // The long-click listener is called directly with the bound row, its position and its item
        // id, as a real long-press would pass them.
        list.getOnItemLongClickListener().onItemLongClick(list, MessageListTest.row(activity, position, ""), position,
                list.getItemIdAtPosition(position));
        // Called with a condition that is always true and no wait, between the steps, so any work
        // idleUntil processes runs before the bar is searched.
        TestHost.idleUntil(() -> true, 0);
        // Searches the whole window for the first shown ActionMenuView; if none is shown the
        // result is null and the next line throws.
        ActionMenuView bar = find(activity.getWindow().getDecorView());
        // The action must be visible for this row, so an item hidden for this message kind fails
        // the test instead of being run anyway.
        assertTrue(bar.getMenu().findItem(actionId).isVisible());
        bar.getMenu().performIdentifierAction(actionId, 0);
        TestHost.idleUntil(() -> true, 0);
    }

    private static ActionMenuView find(View view)
    {
        // Depth-first and pre-order: a view is taken only when it is an ActionMenuView and
        // isShown, so hidden menu views are skipped.
        if (view instanceof ActionMenuView && view.isShown())
        {
            return (ActionMenuView) view;
        }
        // The instanceof test inside the loop condition makes leaf views run zero iterations.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            ActionMenuView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    /** The phone's gallery: takes one picture into a file. */
    public static class Gallery extends ContentProvider
    {
        /**
         * Set by insert and read by openFile and by the test; it stays null until a picture is
         * inserted.
         */
        File m_file;

        @Override
        public boolean onCreate()
        {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            // Names the file by the DISPLAY_NAME the saver passes, inside this provider's cache
            // directory; a later insert replaces the target.
            m_file = new File(getContext().getCacheDir(), values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            // Any returned URI works, because openFile ignores its uri argument and always opens
            // m_file.
            return Uri.withAppendedPath(uri, "1");
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException
        {
            return ParcelFileDescriptor.open(m_file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args)
        {
            // Reports one changed row without storing anything, so an update made after writing
            // the file counts as a success.
            return 1;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort)
        {
            return null;
        }

        @Override
        public String getType(Uri uri)
        {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args)
        {
            return 0;
        }
    }
}
