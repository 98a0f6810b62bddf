/*
 * Tests sending the first message to a contact without an account. sendFirstMessage registers the
 * own user, connects XmppService, opens MessageListActivity for that contact, sends "Join me", and
 * returns the intent the chat starts for a result. Each test then plays an outcome of the SMS
 * screen back into the chat with receiveResult followed by restart and resume, as when a covering
 * screen closes. The results are checked through DbStorage: after OK, the contact gains a Jabber
 * user and the message arrives; after cancel, leaving removes the chat. sendFirstMessage sets
 * m_chat and m_chatIntent, and the tests read them afterwards.
 */
package ch.elletia.ajoy;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.XMPPConnectionRegistry;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import ch.elletia.ajoy.storage.DbStorage;
import ch.elletia.ajoy.xmpp.service.XmppService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The first message to a contact without an account goes through the invitation SMS and the
 * registration of the contact's account.
 */
@RunWith(RobolectricTestRunner.class)
public class InvitationTest
{
    /**
     * Bound by sendFirstMessage, or directly by the test that only opens the SMS screen.
     */
    private XmppService m_service;
    private ActivityController<MessageListActivity> m_chat;
    /**
     * Holds the chat id that every test uses to look the chat up in the database.
     */
    private Intent m_chatIntent;

    @After
    public void tearDown() throws Exception
    {
        TestHost.reset();
    }

    @Test
    public void invitationCreatesTheAccountAndDeliversTheWaitingMessage() throws Exception
    {
        String other = TestHost.newUser();
        Intent smsIntent = sendFirstMessage(other);
        MessageListActivity activity = m_chat.get();

        Activity sms = Robolectric.buildActivity(SendSmsActivity.class, smsIntent).setup().get();
        String text = ((EditText) sms.findViewById(R.id.editTextSendSmsMessage)).getText().toString();
        // The text doubles as the assertion message, so a failure shows what was actually
        // proposed.
        assertTrue(text, text.startsWith("Hi Anna Test,"));
        sms.findViewById(R.id.buttonSendSmsSend).performClick();
        TestHost.idleUntil(sms::isFinishing, 20000);
        assertEquals(Activity.RESULT_OK, shadowOf(sms).getResultCode());
        // Every SMS sent is recorded in sms.txt under TestHost.SERVERS, one line per message: the
        // number, a tab, then the text.
        String records = new String(Files.readAllBytes(new File(TestHost.SERVERS, "sms.txt").toPath()), StandardCharsets.UTF_8);
        // Only the first line of the text is compared, because a multi-line message spreads over
        // several record lines.
        assertTrue(records.contains("+" + other + "\t" + text.split("\n")[0]));

        // The result is delivered before restart and resume, in the order Android uses when the
        // covering screen finishes.
        shadowOf(activity).receiveResult(smsIntent, Activity.RESULT_OK, shadowOf(sms).getResultIntent());
        m_chat.restart().resume();
        long chatId = m_chatIntent.getLongExtra(MessageListActivity.PARAM_CHAT_ID, -1);
        DbStorage storage = new DbStorage(activity);
        // A last message id above 0 shows the waiting message was stored for the chat; this can
        // take up to 30 s.
        TestHost.idleUntil(() -> storage.getChat(chatId).getLastMsgId() > 0, 30000);
        // The contact's Jabber user is now the phone number without its "+".
        assertEquals(other, storage.getContact(storage.getChat(chatId).getContactId(), true).getJabberUser());

        // The contact installs the app and logs in: the waiting message is there (prosody keeps
        // messages only for existing accounts, so the app created it before sending)
        BlockingQueue<Stanza> inbox = new LinkedBlockingQueue<>();
        // Every Smack connection created from now on queues stanzas that carry the elletia:ajoy
        // extension into the inbox. The listener is added before otherPhone logs in and removed
        // right after, so later connections are not watched.
        ConnectionCreationListener listener = connection ->
                connection.addAsyncStanzaListener(inbox::add, new StanzaExtensionFilter("elletia:ajoy"));
        XMPPConnectionRegistry.addConnectionCreationListener(listener);
        TestHost.otherPhone(other);
        XMPPConnectionRegistry.removeConnectionCreationListener(listener);
        // The poll waits up to 20 s. If nothing arrives it returns null, and the test fails on the
        // cast-and-read instead of hanging.
        assertEquals("Join me", ((Message) inbox.poll(20, TimeUnit.SECONDS)).getBody());
    }

    @Test
    public void registrationEndingAfterTheChatIsRecreatedReachesTheNewScreen()
    {
        String other = TestHost.newUser();
        Intent smsIntent = sendFirstMessage(other);
        // Here the SMS screen returns OK with an empty result intent.
        shadowOf(m_chat.get()).receiveResult(smsIntent, Activity.RESULT_OK, new Intent());
        m_chat.restart().resume();
        // Runs the queued main-thread work, so the progress bar shows the state after the result.
        shadowOf(Looper.getMainLooper()).idle();
        // The bar stays visible while the contact's account is being created.
        assertEquals(View.VISIBLE, m_chat.get().findViewById(R.id.progressBarMessageList).getVisibility());

        // The screen is recreated (a configuration change) while the account is being created
        m_chat.recreate();
        long chatId = m_chatIntent.getLongExtra(MessageListActivity.PARAM_CHAT_ID, -1);
        DbStorage storage = new DbStorage(TestHost.app());
        // The account must still be completed and stored, even though the screen that started it
        // is gone.
        TestHost.idleUntil(() -> other.equals(storage.getContact(storage.getChat(chatId).getContactId(), true).getJabberUser()),
                30000);
        // The new screen knows the contact has an account now: leaving keeps the chat
        m_chat.get().onBackPressed();
        // The chat survives leaving the screen.
        assertNotNull(storage.getChat(chatId));
    }

    @Test
    public void cancelledInvitationDropsTheMessageAndLeavingDeletesTheChat()
    {
        Intent smsIntent = sendFirstMessage(TestHost.newUser());
        MessageListActivity activity = m_chat.get();

        shadowOf(activity).receiveResult(smsIntent, Activity.RESULT_CANCELED, new Intent());
        m_chat.restart().resume();
        // Called with a condition that is already true, so it only gives pending work a turn.
        TestHost.idleUntil(() -> true, 0);
        // A cancelled invitation does not start the SMS screen again.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        activity.onBackPressed();
        // getChat returns null, because leaving a chat whose contact has no account deletes the
        // chat.
        assertNull(new DbStorage(activity).getChat(m_chatIntent.getLongExtra(MessageListActivity.PARAM_CHAT_ID, -1)));
    }

    @Test
    public void overlongInvitationShowsItsLengthAndIsNotSent() throws Exception
    {
        // Only the service is bound; this test never registers, connects or opens a chat.
        m_service = TestHost.bindService();
        Activity sms = Robolectric.buildActivity(SendSmsActivity.class, new Intent(TestHost.app(), SendSmsActivity.class)
                .putExtra(SendSmsActivity.PARAM_NAME, "Anna Test")
                .putExtra(SendSmsActivity.PARAM_NUMBER, "+" + TestHost.newUser())).setup().get();
        ((EditText) sms.findViewById(R.id.editTextSendSmsMessage)).setText(new String(new char[161]).replace('\0', 'x'));
        sms.findViewById(R.id.buttonSendSmsSend).performClick();
        TestHost.idleUntil(() -> true, 0);
        // The dialog names the actual length, 161, and the limit, 160.
        assertEquals("The text is too long (161 characters). At most 160 characters can be sent.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The screen stays open so the user can shorten the text.
        assertFalse(sms.isFinishing());
    }

    /** Opens the chat with a contact without account and sends a text: the invitation is started. */
    private Intent sendFirstMessage(String other)
    {
        TestHost.register();
        m_service = TestHost.bindService();
        assertTrue(m_service.connect(true));
        // The false argument opens the chat for a contact flagged as having no account yet.
        m_chatIntent = TestHost.chatWith(other, false);
        m_chat = Robolectric.buildActivity(MessageListActivity.class, m_chatIntent).setup();
        MessageListActivity activity = m_chat.get();
        // Waits for the send button to be enabled before typing, since it starts disabled.
        TestHost.idleUntil(() -> activity.findViewById(R.id.buttonMsgBarSend).isEnabled(), 20000);
        ((EditText) activity.findViewById(R.id.editTextMsgBarInput)).setText("Join me");
        activity.findViewById(R.id.buttonMsgBarSend).performClick();
        // The send starts an activity for a result instead of sending the message; the first test
        // opens that intent as SendSmsActivity.
        Intent smsIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The invitation screen covers the chat
        m_chat.pause().stop();
        return smsIntent;
    }
}
