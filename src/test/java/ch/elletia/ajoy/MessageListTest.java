/*
 * Runs the chat screen end to end under Robolectric, with a Smack connection for the other user.
 * Text sent from the screen must reach that connection, and its receipt and reply must show in the
 * list. Chat states must travel both ways. setUp registers this user, connects XmppService and
 * logs in the other user, and tearDown resets TestHost. openChat and row are package-level helpers
 * that MessageListActionsTest also uses.
 */
package ch.elletia.ajoy;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.ChatStateManager;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ch.elletia.ajoy.msgdata.MsgDataPlain;
import ch.elletia.ajoy.xmpp.XMPPMessage;
import ch.elletia.ajoy.xmpp.service.XmppService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Text messages and typing: the chat screen against the servers, with a Smack client as the other phone.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageListTest
{
    private XmppService m_service;
    private XMPPTCPConnection m_phone;
    private String m_me;
    private String m_other;

    @Before
    public void setUp() throws Exception
    {
        m_me = TestHost.register();
        m_service = TestHost.bindService();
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
    public void textGoesOutIsDeliveredAndReplyShows() throws Exception
    {
        // Created before the send so the outgoing stanza with the elletia:ajoy extension cannot be
        // missed.
        StanzaCollector inbox = m_phone.createStanzaCollector(new StanzaExtensionFilter("elletia:ajoy"));
        MessageListActivity activity = openChat(TestHost.chatWith(m_other, true));

        EditText input = activity.findViewById(R.id.editTextMsgBarInput);
        input.setText("Hello Anna");
        activity.findViewById(R.id.buttonMsgBarSend).performClick();

        Message received = inbox.nextResultOrThrow(20000);
        assertEquals("Hello Anna", received.getBody());
        // The other phone answers the receipt request as XmppService does
        Message receipt = new Message(received.getFrom());
        // The receipt names the received stanza's id, so it refers to the message just sent from
        // the screen.
        receipt.addExtension(new DeliveryReceipt(received.getStanzaId()));
        m_phone.sendStanza(receipt);
        // Polls row 0 until its status text contains delivered.
        row(activity, 0, "delivered");

        XMPPMessage reply = new MsgDataPlain("Hi back").createXmppMessage(activity);
        reply.getBase().setTo(JidCreate.from(m_me + "@" + XmppService.XMPP_DOMAIN));
        m_phone.sendStanza(reply.getBase());
        // The reply comes after the sent text, so it is the row at position 1.
        TextView text = row(activity, 1, "").findViewById(R.id.textViewMsgListTextBubble);
        assertEquals("Hi back", text.getText().toString());
    }

    @Test
    public void typingOfTheOtherPhoneShowsInTheTitleAndOwnTypingGoesOut() throws Exception
    {
        StanzaCollector states = m_phone.createStanzaCollector(new StanzaExtensionFilter(ChatStateManager.NAMESPACE));
        MessageListActivity activity = openChat(TestHost.chatWith(m_other, true));

        Message composing = new Message(JidCreate.from(m_me + "@" + XmppService.XMPP_DOMAIN));
        composing.addExtension(new ChatStateExtension(ChatState.composing));
        m_phone.sendStanza(composing);
        // Polls until the action-bar title shows the other user's name followed by is typing…;
        // String.valueOf turns a null title into text instead of throwing.
        TestHost.idleUntil(() -> "Anna is typing…".equals(String.valueOf(activity.getSupportActionBar().getTitle())), 20000);

        ((EditText) activity.findViewById(R.id.editTextMsgBarInput)).setText("H");
        // Typing one character into the input must send a composing chat state to the other phone
        // within 20 seconds.
        Message state = states.nextResultOrThrow(20000);
        assertEquals(ChatState.composing.name(), state.getExtension(ChatStateManager.NAMESPACE).getElementName());
    }


    static MessageListActivity openChat(Intent intent)
    {
        // setup() takes the activity through create, start, resume and visible; the screen then
        // counts as ready once the send button is enabled.
        MessageListActivity activity = Robolectric.buildActivity(MessageListActivity.class, intent).setup().get();
        TestHost.idleUntil(() -> activity.findViewById(R.id.buttonMsgBarSend).isEnabled(), 20000);
        return activity;
    }

    /** The row at the position, once the list shows it with the status. */
    static View row(MessageListActivity activity, int position, String status)
    {
        ListView list = activity.findViewById(android.R.id.list);
        // List children are numbered from the first visible row, so the position is shifted by
        // getFirstVisiblePosition. The condition holds once that child exists and its status text
        // contains status, so an empty status matches any bound row.
        TestHost.idleUntil(() -> list.getChildAt(position - list.getFirstVisiblePosition()) != null
                && ((TextView) list.getChildAt(position - list.getFirstVisiblePosition())
                        .findViewById(R.id.textViewMsgListStatusTime)).getText().toString().contains(status), 20000);
        // Looked up again rather than kept from the lambda; it is the child the condition matched
        // as long as the list has not scrolled since.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }
}
