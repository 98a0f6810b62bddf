/*
 * Shared set-up for the group screen tests. Each test starts with a registered user connected
 * through the bound XmppService, plus two other users, each with an XMPP connection of their own
 * and stored as contacts. Phone collects the stanzas that carry the app's extension and turns them
 * back into MsgDataEvents with the app's own MsgDataFactory, so tests compare what members really
 * receive. The static helpers seed contacts and groups straight into DbStorage, read a chat's
 * event lines back as the app renders them, and answer the gallery and crop screens an activity
 * opens. Subclasses use m_me, m_bob and m_carol after setUp.
 */
package ch.elletia.ajoy.group;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import androidx.preference.PreferenceManager;

import com.android.camera.CropImage;

import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.junit.After;
import org.junit.Before;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import ch.elletia.ajoy.TestHost;
import ch.elletia.ajoy.msgdata.MsgData;
import ch.elletia.ajoy.msgdata.MsgDataEvent;
import ch.elletia.ajoy.msgdata.MsgDataFactory;
import ch.elletia.ajoy.storage.DbChat;
import ch.elletia.ajoy.storage.DbContact;
import ch.elletia.ajoy.storage.DbGroup;
import ch.elletia.ajoy.storage.DbNumber;
import ch.elletia.ajoy.storage.DbOccupant;
import ch.elletia.ajoy.storage.DbStorage;
import ch.elletia.ajoy.storage.database.TableMessage;
import ch.elletia.ajoy.utilities.TextBuilder;
import ch.elletia.ajoy.xmpp.XMPPMessage;
import ch.elletia.ajoy.xmpp.service.XmppService;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The group tests' part of the host: me registered and connected, Bob's and Carol's phones as the
 * other members (they confirm delivery and build their messages as the app does), contacts and
 * groups as earlier screens leave them, a picture picked and cropped.
 */
abstract class GroupHost
{
    /**
     * Upper bound in milliseconds for every wait on the app or its servers.
     */
    static final long WAIT = 30000;

    String m_me;
    XmppService m_service;
    Phone m_bob;
    Phone m_carol;

    @Before
    public void setUp() throws Exception
    {
        // The phone's shared storage is mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // register returns the app's user name, which group uses as owner.
        m_me = TestHost.register();
        m_service = TestHost.bindService();
        // The test stops here unless the app's connection is up.
        assertTrue(m_service.connect(true));
        m_bob = new Phone();
        m_carol = new Phone();
        // Stored as contacts, so the screens list the two phones by name.
        contact(m_bob.user, "Bob");
        contact(m_carol.user, "Carol");
    }

    @After
    public void tearDown() throws Exception
    {
        TestHost.reset();
    }

    /** Another member's phone: receives the app's messages and confirms their delivery. */
    final class Phone
    {
        final String user;
        final XMPPTCPConnection connection;
        private final StanzaCollector m_inbox;

        Phone() throws Exception
        {
            // A fresh user name per phone, with its own connection.
            user = TestHost.newUser();
            connection = TestHost.otherPhone(user);
            // With receipts always on, every message the app sends to a phone is confirmed back.
            DeliveryReceiptManager.getInstanceFor(connection).setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);
            // The collector keeps only stanzas with the "elletia:ajoy" extension, dropping
            // receipts and other traffic, and buffers them until read.
            m_inbox = connection.createStanzaCollector(new StanzaExtensionFilter("elletia:ajoy"));
        }

        XMPPMessage next()
        {
            // A one-slot array lets the lambda store the polled stanza, since captured locals must
            // be effectively final.
            Message[] message = new Message[1];
            // pollResult doesn't block; idleUntil keeps running the host until a stanza arrives or
            // WAIT passes.
            TestHost.idleUntil(() -> (message[0] = m_inbox.pollResult()) != null, WAIT);
            return new XMPPMessage(message[0]);
        }

        /** The next message, waited for without running the main looper: what the app posts stays queued. */
        MsgDataEvent nextEventQueued() throws InterruptedException
        {
            // nextResult blocks this thread for up to WAIT milliseconds while the main looper
            // stays idle.
            return (MsgDataEvent) MsgDataFactory.createMsgDataFromXmppMessage(new XMPPMessage(m_inbox.nextResult(WAIT)));
        }

        MsgDataEvent nextEvent()
        {
            // The cast holds only for event messages; tests call this where an event is expected.
            return (MsgDataEvent) MsgDataFactory.createMsgDataFromXmppMessage(next());
        }

        /** Sends to the app's user a group message built as the app builds it. */
        void send(MsgData data, String to, String groupKey, String groupName) throws Exception
        {
            // Built by the app's own factory, so only addressing and the group fields are set
            // afterwards.
            XMPPMessage message = MsgDataFactory.createXmppMessageForMsgData(TestHost.app(), data);
            // The recipient's address is the user name at the service's XMPP domain.
            message.getBase().setTo(JidCreate.from(to + "@" + XmppService.XMPP_SERVICE));
            message.getExtension().setGroupKey(groupKey);
            message.getExtension().setGroupName(groupName);
            connection.sendStanza(message.getBase());
        }
    }

    /** A contact with an aJoy account, as a contacts refresh a moment ago stored it. */
    static void contact(String user, String name)
    {
        // commit writes synchronously, so the value is stored before any screen reads it.
        PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit()
                .putLong("last_contacts_refresh", System.currentTimeMillis()).commit();
        DbStorage dbs = new DbStorage(TestHost.app());
        DbContact contact = new DbContact(name);
        dbs.insertContact(contact);
        // The number is the user name with a leading plus and an empty label; the contact then
        // points at it as its jabber number.
        DbNumber number = new DbNumber(contact.getContactId(), "", "+" + user);
        dbs.insertNumber(number);
        contact.setJabberNumId(number.getNumberId());
        contact.setJabberNumber(number.getNumber());
        dbs.updateContact(contact);
    }

    /** A group that I created with the given members: returns its chat id and group id. */
    static long[] group(String me, String name, String... users)
    {
        DbStorage dbs = new DbStorage(TestHost.app());
        // Every call uses the same key, owner plus "-Android-1", so a test seeds at most one group
        // this way.
        DbGroup group = new DbGroup(me, name, me + "-Android-1", null);
        dbs.insertGroup(group);
        // The owner is inserted with true and every other member with false.
        dbs.insertOccupant(new DbOccupant(group.getGroupId(), me, true));
        for (String user : users)
        {
            dbs.insertOccupant(new DbOccupant(group.getGroupId(), user, false));
        }
        // A chat tied only to the group id; tests read the returned pair as chat id at 0 and group
        // id at 1.
        DbChat chat = new DbChat();
        chat.setGroupId(group.getGroupId());
        dbs.insertChat(chat);
        return new long[] {chat.getChatId(), group.getGroupId()};
    }

    /** The lines the chat shows for its event messages, oldest first. */
    static List<String> chatLines(long chatId)
    {
        List<String> lines = new ArrayList<>();
        DbStorage dbs = new DbStorage(TestHost.app());
        // Only ids are queried; each row is loaded through DbStorage and rendered by TextBuilder,
        // ascending id giving oldest first.
        try (Cursor cursor = TestHost.app().getContentResolver().query(TableMessage.CONTENT_URI, new String[] {"_id"},
                "chat_id=" + chatId, null, "_id ASC"))
        {
            while (cursor.moveToNext())
            {
                lines.add(TextBuilder.getDisplayTextForEventMessage(TestHost.app(), dbs.getMessage(cursor.getLong(0))));
            }
        }
        return lines;
    }

    /** A photo in the gallery. */
    static File picture() throws Exception
    {
        // An 800×600 bitmap saved as JPEG at quality 90 in the cache dir, a real image the cropper
        // can open.
        File file = File.createTempFile("photo", ".jpg", TestHost.app().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file))
        {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Answers the gallery the activity opened with the picture, then crops it on the crop screen. */
    static void pickAndCrop(Activity activity) throws Exception
    {
        ShadowActivity shadow = shadowOf(activity);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        // Answers the pick with a file URI to a new picture.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
        // The cropper is started only after the picture is prepared, so the test waits until a
        // started activity is queued.
        TestHost.idleUntil(() -> shadow.peekNextStartedActivityForResult() != null, WAIT);
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        // The crop screen is built from the activity's own intent; button1 confirms the crop.
        CropImage cropper = Robolectric.buildActivity(CropImage.class, crop).setup().get();
        cropper.findViewById(android.R.id.button1).performClick();
        // The cropper's result code goes back with no data intent.
        shadow.receiveResult(crop, shadowOf(cropper).getResultCode(), null);
    }
}
