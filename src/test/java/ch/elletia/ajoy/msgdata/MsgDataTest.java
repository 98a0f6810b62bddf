/*
 * Round-trips each kind of message content through the XMPP stanza: the content is built,
 * serialised to XML, parsed as the other side would, and read back. The test checks that content
 * data, text with XML special characters, event fields, and out-of-band names and references with
 * an ampersand survive. A copy of a message must change without touching the original. The send
 * time comes from a delay stamp when there is one. Event messages turn into display and push texts
 * that name the actor and the users as the local user sees them.
 */
package ch.elletia.ajoy.msgdata;

import android.content.Context;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import ch.elletia.ajoy.TestHost;
import ch.elletia.ajoy.msgdata.MsgDataEvent.EventType;
import ch.elletia.ajoy.storage.DbChat;
import ch.elletia.ajoy.storage.DbContact;
import ch.elletia.ajoy.storage.DbMessage;
import ch.elletia.ajoy.storage.DbMessage.ContentType;
import ch.elletia.ajoy.storage.DbNumber;
import ch.elletia.ajoy.storage.DbStorage;
import ch.elletia.ajoy.utilities.TextBuilder;
import ch.elletia.ajoy.xmpp.XMPPMessage;
import ch.elletia.ajoy.xmpp.service.XmppService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MsgDataTest
{
    private final Context m_ctx = TestHost.app();

    @After
    public void tearDown() throws Exception
    {
        // Resets the app state after each test, since several tests write preferences and database
        // rows.
        TestHost.reset();
    }

    @Test
    public void everyContentTypeIsParsedBackWithItsContent() throws Exception
    {
        MsgDataImage image = new MsgDataImage(m_ctx, file("photo.jpg"));
        image.setPackageCover(1102);
        // The group name holds &, < and >, which must be escaped in the XML and come back
        // unchanged.
        MsgDataEvent event = new MsgDataEvent(m_ctx, EventType.NEW_GROUP_DEF, "41790000000", "Tom & <Jerry>", "key-1", null,
                new ArrayList<>(Arrays.asList("41790000000")), new ArrayList<>(Arrays.asList("41790000001", "41790000002")));
        MsgData[] sent = {new MsgDataPlain("Hi & <bye>"), image, new MsgDataVideo(m_ctx, file("clip.mp4")),
                new MsgDataAudio(m_ctx, file("voice.m4a"), 1.25f, MsgDataAudio.AudioEffect.CANYON),
                new MsgDataPuzzle(m_ctx, file("puzzle.jpg"), 3, new int[] {3, 1, 2, 4, 5, 6, 7, 8, 9}), event};

        // Parallel to sent: the entry at each index is the type expected back for the content at
        // that index.
        ContentType[] types = {ContentType.PLAIN, ContentType.IMAGE, ContentType.VIDEO, ContentType.AUDIO, ContentType.PUZZLE,
                ContentType.EVENT};
        for (int i = 0; i < sent.length; i++)
        {
            MsgData data = sent[i];
            MsgData back = MsgDataFactory.createMsgDataFromXmppMessage(receive(MsgDataFactory.createXmppMessageForMsgData(m_ctx, data)));
            assertEquals(types[i], back.getContentType());
            // Only the event skips the byte comparison; its fields are compared one by one below.
            if (data != event)
            {
                // What the receiver stores: every field of the content
                assertArrayEquals(data.generateContentData(), back.generateContentData());
            }
        }
        MsgDataPlain plain = (MsgDataPlain) MsgDataFactory.createMsgDataFromXmppMessage(
                receive(MsgDataFactory.createXmppMessageForMsgData(m_ctx, sent[0])));
        assertEquals("Hi & <bye>", plain.getText());
        MsgDataEvent eventBack = (MsgDataEvent) MsgDataFactory.createMsgDataFromXmppMessage(
                receive(MsgDataFactory.createXmppMessageForMsgData(m_ctx, event)));
        // The creation time must come through unchanged, not be reset when the event is parsed.
        assertEquals(event.getCreationTime(), eventBack.getCreationTime());
        assertEquals("Tom & <Jerry>", eventBack.getName());
        assertEquals(event.getAdmins(), eventBack.getAdmins());
        assertEquals(event.getUsers(), eventBack.getUsers());
    }

    @Test
    public void groupCopyChangesWithoutTouchingTheOriginal() throws Exception
    {
        XMPPMessage original = MsgDataFactory.createXmppMessageForMsgData(m_ctx,
                new MsgDataEvent(EventType.ADD_GROUP_USER, new ArrayList<>(Arrays.asList("41790000001"))));
        original.getExtension().setOutOfBand("41790000000-Android-1.jpg");

        // The copy gets its own recipient, out-of-band name and user list; the asserts that follow
        // show the original keeps all three.
        XMPPMessage copy = new XMPPMessage(original);
        copy.getBase().setTo(JidCreate.from("41790000002@chat-service.example"));
        copy.getExtension().setOutOfBand("41790000000-Android-1-1.jpg");
        copy.getExtension().getEvent().getUsers().add("41790000003");

        assertNull(original.getBase().getTo());
        assertEquals("41790000000-Android-1.jpg", original.getExtension().getOutOfBand());
        assertEquals(1, original.getExtension().getEvent().getUsers().size());
        // The copy sends its own extension
        XMPPMessage received = receive(copy);
        assertEquals("41790000000-Android-1-1.jpg", received.getExtension().getOutOfBand());
        assertEquals(2, received.getExtension().getEvent().getUsers().size());
    }

    @Test
    public void outOfBandAndReferenceWithAnAmpersandParseBack() throws Exception
    {
        String url = "https://files.example/get?name=voice.m4a&copy=2";
        XMPPMessage message = MsgDataFactory.createXmppMessageForMsgData(m_ctx,
                new MsgDataAudio(m_ctx, file("voice.m4a"), 1.25f, MsgDataAudio.AudioEffect.CANYON));
        // An ampersand must be escaped in the XML and restored on parsing, both in the out-of-band
        // field and in the audio reference.
        message.getExtension().setOutOfBand(url);
        message.getExtension().getAudio().setReference(url);

        XMPPMessage received = receive(message);
        assertEquals(url, received.getExtension().getOutOfBand());
        assertEquals(url, received.getExtension().getAudio().getReference());
    }

    @Test
    public void offlineMessageKeepsTheTimeItWasSent() throws Exception
    {
        XMPPMessage message = receive(MsgDataFactory.createXmppMessageForMsgData(m_ctx, new MsgDataPlain("late")));
        // Without a delay element, the send time is the moment of parsing, so it lies within a
        // minute of now.
        assertTrue(new Date().getTime() - message.getTimeSent().getTime() < 60000);
        String xml = message.getBase().toXML().toString()
                .replace("</message>", "<delay xmlns='urn:xmpp:delay' stamp='2020-01-02T03:04:05.000Z'/></message>");
        // With a delay element, the send time is its stamp: 1577934245000 is that instant in epoch
        // milliseconds.
        assertEquals(1577934245000L, new XMPPMessage((Message) PacketParserUtils.parseStanza(xml)).getTimeSent().getTime());
    }

    @Test
    public void eventTextsNameTheActorAndTheUsers()
    {
        // With this user name stored, 41790000000 is the local user, so texts show it as "you".
        PreferenceManager.getDefaultSharedPreferences(m_ctx).edit().putString("jabber_user_name", "41790000000").commit();
        DbStorage dbs = new DbStorage(m_ctx);
        DbContact anna = new DbContact("Anna");
        dbs.insertContact(anna);
        dbs.insertNumber(new DbNumber(anna.getContactId(), "mobile", "+41790000001"));
        DbChat chat = new DbChat();
        chat.setContactId(anna.getContactId());
        dbs.insertChat(chat);

        // The chat list shows the stored message by its id
        DbMessage added = new MsgDataEvent(EventType.ADD_GROUP_USER, new ArrayList<>(Arrays.asList("41790000000", "41790000002")))
                .createDbMessage(m_ctx, chat.getChatId());
        added.setFromUser("41790000001");
        added.setStatus(DbMessage.Status.RECEIVED);
        dbs.insertMessage(added);
        // A worked example: actor 41790000001 has a contact, so its name is shown; 41790000000 is
        // the local user, shown as "you"; 41790000002 has no contact, so the number is shown with
        // a plus sign.
        assertEquals("Anna added you, +41790000002", TextBuilder.getDisplayTextForEventMessage(m_ctx, added.getMsgId()));

        // A picture event with no uri is displayed as removing the picture; being outbound makes
        // the actor "You".
        DbMessage removed = new MsgDataEvent(m_ctx, EventType.SET_GROUP_IMAGE, null).createDbMessage(m_ctx, chat.getChatId());
        removed.setOutbound(true);
        assertEquals("You removed the group picture", TextBuilder.getDisplayTextForEventMessage(m_ctx, removed));

        MsgDataEvent renamed = new MsgDataEvent(EventType.SET_GROUP_NAME, "Team");
        assertEquals("Renamed the group to “Team”", TextBuilder.getPushTextForEventMessage(m_ctx, renamed));
        // A definition request gives no push text, so it produces no notification text.
        assertNull(TextBuilder.getPushTextForEventMessage(m_ctx, new MsgDataEvent(EventType.GET_GROUP_DEF)));
    }

    /** The stanza as the other phone's Smack reads it, with the providers the service registers */
    private static XMPPMessage receive(XMPPMessage sent) throws Exception
    {
        // Loading the service class runs its static setup, which registers the stanza providers
        // the parsing needs.
        Class.forName(XmppService.class.getName());
        return new XMPPMessage((Message) PacketParserUtils.parseStanza(sent.getBase().toXML().toString()));
    }

    private static Uri file(String name) throws Exception
    {
        File file = new File(TestHost.app().getCacheDir(), name);
        // Writes 2048 bytes to a file of that name in the cache dir on every call, replacing any
        // earlier content.
        Files.write(file.toPath(), new byte[2048]);
        return Uri.fromFile(file);
    }
}
