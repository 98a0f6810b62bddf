/*
 * Robolectric tests of ChatListActivity with a bound XmppService. They check that an unregistered
 * start hands over to registration, that received messages fill the list newest first with unread
 * counts, that the delete dialog removes a chat or old messages, and that a notice greets the
 * user. start binds the service before building the activity, and every test ends with
 * TestHost.reset. Other users are connections from TestHost.otherPhone that send plain aJoy
 * messages to the own user.
 */
package ch.elletia.ajoy;

import android.Manifest;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;

import ch.elletia.ajoy.group.NewGroupActivity;
import ch.elletia.ajoy.msgdata.MsgDataPlain;
import ch.elletia.ajoy.registration.RegisterNumberActivity;
import ch.elletia.ajoy.settings.SettingsActivity;
import ch.elletia.ajoy.storage.DbChat;
import ch.elletia.ajoy.storage.DbContact;
import ch.elletia.ajoy.storage.DbMessage;
import ch.elletia.ajoy.storage.DbStorage;
import ch.elletia.ajoy.xmpp.XMPPMessage;
import ch.elletia.ajoy.xmpp.service.XmppService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat list as a user sees it, its delete options and the daily notice.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatListTest
{
    /**
     * One day in milliseconds, used to age the stored messages.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private XmppService m_service;
    private ChatListActivity m_activity;

    @Before
    public void setUp()
    {
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() throws Exception
    {
        TestHost.reset();
    }

    @Test
    public void startsRegistrationWhenNotRegistered()
    {
        start();
        // Without TestHost.register, the activity finishes itself and hands over to
        // RegisterNumberActivity.
        assertTrue(m_activity.isFinishing());
        assertEquals(RegisterNumberActivity.class.getName(), shadowOf(m_activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void showsChatsAndDeletesOne() throws Exception
    {
        String me = TestHost.register();
        start();
        // Waits for the empty-list info, which shows the first load finished with no chats, before
        // connecting. The messages below then arrive into a list that has already loaded.
        TestHost.idleUntil(() -> m_activity.findViewById(R.id.layoutChatListEmptyInfo).getVisibility() == View.VISIBLE, 20000);
        m_service.connect(true);

        XMPPTCPConnection anna = phone();
        send(anna, me, "Hi");
        send(anna, me, "See you at eight");
        // Anna's two messages make one chat with count 2. The check repeats, for up to 20 seconds,
        // until both are stored and the list has reloaded.
        TestHost.idleUntil(() -> list().getCount() == 1 && text(0, R.id.textViewChatListItemCount).equals("2"), 20000);
        XMPPTCPConnection ben = phone();
        send(ben, me, "Hello from Ben");
        // Ben's chat moves to the top because its message is newer. Waiting for both the count and
        // the text avoids reading a list that is only partly updated.
        TestHost.idleUntil(() -> list().getCount() == 2 && text(0, R.id.textViewChatListItemText).equals("Hello from Ben"), 20000);

        // Newest first: Ben's chat, then Anna's with her last message and two unread
        String annaNumber = "+" + anna.getUser().getLocalpart();
        assertEquals("Hello from Ben", text(0, R.id.textViewChatListItemText));
        assertEquals("1", text(0, R.id.textViewChatListItemCount));
        // Anna has no contact, so her chat is named by her number: "+" plus the localpart of her
        // connection's user.
        assertTrue(text(1, R.id.textViewChatListItemName).startsWith(annaNumber));
        assertEquals("See you at eight", text(1, R.id.textViewChatListItemText));
        assertEquals("2", text(1, R.id.textViewChatListItemCount));
        assertEquals(View.GONE, m_activity.findViewById(R.id.layoutChatListEmptyInfo).getVisibility());
        // The menu item and the floating button only start activities, and the shadow records
        // these for the checks.
        shadowOf(m_activity).clickMenuItem(R.id.menuChatListSettings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(m_activity).getNextStartedActivity().getComponent().getClassName());
        m_activity.findViewById(R.id.fabGroupChatList).performClick();
        assertEquals(NewGroupActivity.class.getName(), shadowOf(m_activity).getNextStartedActivity().getComponent().getClassName());

        // Long-press Ben's chat, delete, "delete all"
        deleteDialog(0).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TestHost.idleUntil(() -> list().getCount() == 1, 20000);
        assertTrue(text(0, R.id.textViewChatListItemName).startsWith(annaNumber));
    }

    @Test
    public void showsPhotoAndKeepsLastMonth()
    {
        TestHost.register();
        DbStorage storage = new DbStorage(TestHost.app());
        DbContact contact = new DbContact("Carla");
        storage.insertContact(contact);
        DbChat chat = new DbChat();
        chat.setContactId(contact.getContactId());
        storage.insertChat(chat);
        long now = System.currentTimeMillis();
        // The ages are 400, 40, 27 and 2 days. Only the last message is an image, and it is made
        // the chat's last message, so the row shows "Photo" instead of its text.
        long[] ages = {400 * DAY, 40 * DAY, 27 * DAY, 2 * DAY};
        long[] ids = new long[ages.length];
        for (int i = 0; i < ages.length; i++)
        {
            DbMessage message = new DbMessage(chat.getChatId());
            message.setContentType(i < 3 ? DbMessage.ContentType.PLAIN : DbMessage.ContentType.IMAGE);
            message.setStatus(DbMessage.Status.RECEIVED);
            message.setText("Message " + i);
            message.setTime(new Date(now - ages[i]));
            storage.insertMessage(message);
            ids[i] = message.getMsgId();
        }
        chat.setLastMsgId(ids[3]);
        storage.updateChat(chat);
        start();
        TestHost.idleUntil(() -> list().getCount() == 1, 20000);
        assertEquals("Photo", text(0, R.id.textViewChatListItemText));

        // Item 1 of the dialog deletes older messages. Afterwards the 400-day and 40-day messages
        // are gone while the 27-day one stays, so the cut-off lies between 27 and 40 days.
        shadowOf(deleteDialog(0)).clickOnItem(1);

        assertNull(storage.getMessage(ids[0]));
        assertNull(storage.getMessage(ids[1]));
        assertEquals("Message 2", storage.getMessage(ids[2]).getText());
        assertEquals(DbMessage.ContentType.IMAGE, storage.getMessage(ids[3]).getContentType());
    }

    @Test
    public void showsDailyNotice()
    {
        String me = TestHost.register();
        start();

        TextView notice = m_activity.findViewById(R.id.textViewChatListNotice);
        TestHost.idleUntil(() -> notice.getText().length() > 0, 20000);
        // The expected greeting contains "Me" plus the registered name from its ninth character
        // on; for a twelve-character name, that is its last four characters.
        assertEquals("Hello Me" + me.substring(8) + ", welcome back! Send a photo to a friend today.", notice.getText().toString());
        assertEquals(View.VISIBLE, m_activity.findViewById(R.id.layoutChatListNotice).getVisibility());
    }

    private void start()
    {
        // Binds the service first and keeps it for the connect call in the tests.
        m_service = TestHost.bindService();
        m_activity = Robolectric.buildActivity(ChatListActivity.class).setup().get();
    }

    private XMPPTCPConnection phone() throws Exception
    {
        return TestHost.otherPhone(TestHost.newUser());
    }

    private static void send(XMPPTCPConnection from, String to, String text) throws Exception
    {
        // The message is built as the app builds an outgoing plain message. It is then addressed
        // to the own user's bare JID and sent as a raw stanza over the other phone's connection.
        XMPPMessage message = new MsgDataPlain(text).createXmppMessage(TestHost.app());
        message.getBase().setTo(JidCreate.entityBareFrom(to + "@" + XmppService.XMPP_DOMAIN));
        from.sendStanza(message.getBase());
    }

    private ListView list()
    {
        return m_activity.findViewById(android.R.id.list);
    }

    private View row(int position)
    {
        // A fresh row view is built from the adapter instead of reading a child of the ListView,
        // so rows can be read even before the list lays out.
        return list().getAdapter().getView(position, null, list());
    }

    private String text(int position, int id)
    {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    /** Long-presses the row, taps the action bar's delete item and returns the dialog it opens. */
    private AlertDialog deleteDialog(int position)
    {
        View row = row(position);
        // The long-press goes straight to the listener, with the position also passed as the item
        // id.
        list().getOnItemLongClickListener().onItemLongClick(list(), row, position, position);
        // Waits up to five seconds for the contextual action bar to show its delete item before
        // tapping it.
        TestHost.idleUntil(() -> m_activity.getWindow().getDecorView().findViewById(R.id.cabChatListDelete) != null, 5000);
        m_activity.getWindow().getDecorView().findViewById(R.id.cabChatListDelete).performClick();
        // getLatestAlertDialog returns the dialog shown most recently, which is the delete dialog
        // just opened.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }
}
