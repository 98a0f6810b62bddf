/*
 * Types commands into the hidden command dialog of SettingsAboutActivity and checks two test modes
 * it turns on. With TestSend, an open chat sends numbered messages to the buddy. With TestRec, a
 * gap in the numbering of the buddy's messages makes the phone vibrate. connect registers this
 * phone, binds and connects XmppService, and logs a second XMPP client in as a new buddy; both
 * tests need this before entering a command. TestHost.reset runs after every test.
 */
package ch.elletia.ajoy.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.EditText;
import android.widget.TextView;

import org.jivesoftware.smack.filter.MessageWithBodiesFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ch.elletia.ajoy.MessageListActivity;
import ch.elletia.ajoy.R;
import ch.elletia.ajoy.TestHost;
import ch.elletia.ajoy.msgdata.MsgDataFactory;
import ch.elletia.ajoy.msgdata.MsgDataPlain;
import ch.elletia.ajoy.storage.DbMessage;
import ch.elletia.ajoy.storage.DbStorage;
import ch.elletia.ajoy.xmpp.service.XmppService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The About screen's command dialog and the test commands it turns on. */
@RunWith(RobolectricTestRunner.class)
public class CommandTest
{
    /**
     * Reads the app database directly to count stored messages.
     */
    private final DbStorage m_dbs = new DbStorage(TestHost.app());
    private XmppService m_service;
    private XMPPTCPConnection m_other;
    /**
     * The username from registration, without the XMPP domain; buddySends appends the domain to
     * address this phone.
     */
    private String m_me;
    private String m_buddy;

    @After
    public void tearDown() throws Exception
    {
        TestHost.reset();
    }

    @Test
    public void testSendSendsNumberedMessages() throws Exception
    {
        connect();
        List<String> received = new CopyOnWriteArrayList<>();
        // The listener runs on Smack's thread while the test reads on its own, hence the
        // copy-on-write list; the filter keeps only stanzas with a body.
        m_other.addAsyncStanzaListener(stanza -> received.add(((Message) stanza).getBody()), MessageWithBodiesFilter.INSTANCE);
        // The label echoes an accepted command with a space on each side.
        assertEquals(" TestSend ", command("TestSend"));

        // A chat with the buddy is opened before the clock is advanced.
        Robolectric.buildActivity(MessageListActivity.class, TestHost.chatWith(m_buddy, true)).setup();
        // Every 15 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Thirty seconds of main-looper time make two 15-second periods, so two messages are
        // expected. Their delivery over the network still needs real waiting, up to 20000 ms.
        TestHost.idleUntil(() -> received.size() >= 2, 20000);
        // Order and content both count: the bodies are numbers starting at 1.
        assertEquals(Arrays.asList("1", "2"), received);
    }

    @Test
    public void testRecVibratesOnAGapOnly() throws Exception
    {
        connect();
        // Creates the chat up front and keeps its id; -1 is only the fallback if the extra is
        // absent.
        long chatId = TestHost.chatWith(m_buddy, true).getLongExtra(MessageListActivity.PARAM_CHAT_ID, -1);
        command("TestRec");
        Vibrator vibrator = (Vibrator) TestHost.app().getSystemService(Context.VIBRATOR_SERVICE);

        buddySends("1");
        buddySends("2");
        // Waits until both messages are stored so the vibrator is not checked too early; 1
        // followed by 2 has no gap, so nothing may vibrate.
        TestHost.idleUntil(() -> m_dbs.getMessageCount(chatId, DbMessage.ContentType.PLAIN) == 2, 20000);
        assertFalse(shadowOf(vibrator).isVibrating());
        // Skipping 3 leaves a gap after 2, which must start the vibrator.
        buddySends("4");
        TestHost.idleUntil(() -> shadowOf(vibrator).isVibrating(), 20000);
    }

    private void connect() throws Exception
    {
        m_me = TestHost.register();
        m_service = TestHost.bindService();
        assertTrue(m_service.connect(true));
        m_buddy = TestHost.newUser();
        // A second client logged in as the buddy, standing in for the other phone on both sending
        // and receiving.
        m_other = TestHost.otherPhone(m_buddy);
    }

    /** Enters the command in the About screen's dialog; returns the label it then shows. */
    private static String command(String command)
    {
        SettingsAboutActivity about = Robolectric.buildActivity(SettingsAboutActivity.class).setup().get();
        TextView label = about.findViewById(R.id.textViewAboutElleTia);
        // A long click on this label is what opens the command dialog.
        label.performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(command);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dialog's handler run on the main looper before the label is read.
        shadowOf(Looper.getMainLooper()).idle();
        return label.getText().toString();
    }

    /** A text message from the other phone, in the app's format. */
    private void buddySends(String text) throws Exception
    {
        // Built through MsgDataFactory so the stanza carries the app's own payload, then unwrapped
        // to the plain Smack Message.
        Message message = MsgDataFactory.createXmppMessageForMsgData(TestHost.app(), new MsgDataPlain(text)).getBase();
        // Addressed to this phone's bare JID, built from the registered username and the service
        // domain.
        message.setTo(JidCreate.entityBareFrom(m_me + "@" + XmppService.XMPP_DOMAIN));
        m_other.sendStanza(message);
    }
}
