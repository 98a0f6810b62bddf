/*
 * Checks the service path without any screen. XmppService.sendMessage sends a plain text to a
 * Smack connection of a second user, which replies and answers receipt requests on its own. The
 * test then polls the database until the sent row is DELIVERED and the reply has become the chat's
 * last message, stored as RECEIVED.
 */
package ch.elletia.ajoy;

import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.elletia.ajoy.msgdata.MsgDataFactory;
import ch.elletia.ajoy.msgdata.MsgDataPlain;
import ch.elletia.ajoy.storage.DbMessage;
import ch.elletia.ajoy.storage.DbStorage;
import ch.elletia.ajoy.xmpp.XMPPMessage;
import ch.elletia.ajoy.xmpp.service.XmppService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlainMessageTest
{
    private XmppService m_service;
    private XMPPTCPConnection m_other;

    @After
    public void tearDown() throws Exception
    {
        TestHost.reset();
    }

    @Test
    public void messageGoesToTheOtherPhoneAndItsReplyAndReceiptArrive() throws Exception
    {
        String me = TestHost.register();
        String otherUser = TestHost.newUser();
        m_other = TestHost.otherPhone(otherUser);
        StanzaCollector inbox = m_other.createStanzaCollector(new StanzaExtensionFilter("elletia:ajoy"));
        // With always mode the other connection answers every receipt request, and that answer is
        // what moves the sent row to DELIVERED.
        DeliveryReceiptManager.getInstanceFor(m_other).setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);

        m_service = TestHost.bindService();
        assertTrue(m_service.connect(true));
        long chatId = TestHost.chatWith(otherUser, true).getLongExtra(MessageListActivity.PARAM_CHAT_ID, -1);
        // sendMessage must already report SUCCESS when it returns, before anything is known about
        // delivery.
        assertEquals(XmppService.SendResult.SUCCESS, m_service.sendMessage(null, new MsgDataPlain("Hello"), chatId, null));

        Message received = inbox.nextResult(20000);
        assertNotNull(received);
        assertEquals("Hello", received.getBody());
        // The sender's local part must be the user name register() returned.
        assertEquals(me, received.getFrom().getLocalpartOrNull().toString());

        XMPPMessage reply = MsgDataFactory.createXmppMessageForMsgData(TestHost.app(), new MsgDataPlain("Hi back"));
        reply.getBase().setTo(received.getFrom().asBareJid());
        m_other.sendStanza(reply.getBase());

        // The received stanza id is parsed as a long and used as the sent row's database id.
        long sentId = Long.parseLong(received.getStanzaId());
        DbStorage dbs = new DbStorage(TestHost.app());
        // Both must hold, and they can come true in either order: the last message id has moved
        // past the sent one, so the reply is stored, and the sent row is DELIVERED.
        TestHost.idleUntil(() -> dbs.getChat(chatId).getLastMsgId() != sentId
                && dbs.getMessage(sentId).getStatus() == DbMessage.Status.DELIVERED, 20000);
        DbMessage replyMsg = dbs.getMessage(dbs.getChat(chatId).getLastMsgId());
        assertEquals("Hi back", replyMsg.getText());
        assertEquals(DbMessage.Status.RECEIVED, replyMsg.getStatus());
    }
}
