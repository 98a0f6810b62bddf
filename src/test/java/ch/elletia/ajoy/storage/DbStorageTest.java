/*
 * Robolectric tests that drive DbStorage from end to end. In the first test, a contact's chat gets
 * one message of every content type, which is then read back through MsgDataFactory and through
 * the content resolver queries that the chat and contact lists run. Other tests check that a group
 * keeps its occupants and one send status per occupant, that the delete calls drop messages by
 * age, by count or together with the whole chat and its media file, and that stored thumbnails
 * have the expected shape. The helpers file and store write a one-colour JPEG to the cache folder
 * and copy it into the out-of-band folder before the insert, and TestHost.reset runs after every
 * test.
 */
package ch.elletia.ajoy.storage;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import ch.elletia.ajoy.TestHost;
import ch.elletia.ajoy.msgdata.MsgData;
import ch.elletia.ajoy.msgdata.MsgDataAudio;
import ch.elletia.ajoy.msgdata.MsgDataEvent;
import ch.elletia.ajoy.msgdata.MsgDataFactory;
import ch.elletia.ajoy.msgdata.MsgDataImage;
import ch.elletia.ajoy.msgdata.MsgDataPlain;
import ch.elletia.ajoy.msgdata.MsgDataPuzzle;
import ch.elletia.ajoy.msgdata.MsgDataVideo;
import ch.elletia.ajoy.storage.DbMessage.ContentType;
import ch.elletia.ajoy.storage.database.TableChat;
import ch.elletia.ajoy.storage.database.TableContact;
import ch.elletia.ajoy.storage.database.TableOccupant;
import ch.elletia.ajoy.storage.database.TableSendStatus;
import ch.elletia.ajoy.utilities.StorageHelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DbStorageTest
{
    /**
     * JUnit builds a new instance for every test, so each test gets its own DbStorage on the
     * shared test application.
     */
    private final Context m_ctx = TestHost.app();
    private final DbStorage m_dbs = new DbStorage(m_ctx);

    @Before
    public void setUp()
    {
        // The phone's external storage is mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() throws Exception
    {
        // Runs after every test, also after one that failed.
        TestHost.reset();
    }

    @Test
    public void chatKeepsMessagesOfEveryContentTypeForTheLists() throws Exception
    {
        DbContact contact = new DbContact("Anna");
        assertTrue(m_dbs.insertContact(contact));
        // The number is built from the id read back from the contact after its insert succeeded,
        // and the contact is then updated to point at the number; the contact list query below
        // returns only rows whose contact.jab_num_id is not null.
        DbNumber number = new DbNumber(contact.getContactId(), "mobile", "+41791234567");
        assertTrue(m_dbs.insertNumber(number));
        contact.setJabberNumId(number.getNumberId());
        assertTrue(m_dbs.updateContact(contact));
        // TestHost.newChat takes -1 for the side not used: a contact chat here, a group chat in
        // the group test and neither in the other tests.
        long chatId = TestHost.newChat(contact.getContactId(), -1L);

        MsgDataAudio audio = new MsgDataAudio(m_ctx, file("voice.m4a", Color.RED), 2.5f, MsgDataAudio.AudioEffect.GNOME);
        // A grid of 3 takes 3 x 3 = 9 pieces, so the order lists nine positions, here 1..9 with
        // two pairs swapped.
        MsgDataPuzzle puzzle = new MsgDataPuzzle(m_ctx, file("puzzle.jpg", Color.BLUE), 3, new int[] {2, 1, 3, 4, 5, 6, 7, 9, 8});
        MsgDataEvent event = new MsgDataEvent(MsgDataEvent.EventType.ADD_GROUP_USER,
                new ArrayList<>(Arrays.asList("41790000001", "41790000002")));
        // The order of this array is relied on below: the plain text comes last so it becomes the
        // chat's last message, the puzzle is third from the end and the event second from the end.
        MsgData[] sent = {new MsgDataImage(m_ctx, file("photo.jpg", Color.RED)), audio,
                new MsgDataVideo(m_ctx, file("clip.mp4", Color.RED)), puzzle, event, new MsgDataPlain("Hello Anna")};
        long lastId = -1;
        for (MsgData data : sent)
        {
            // Only the id of the last stored message is kept; the read-back loop derives the other
            // ids from it.
            lastId = store(data, chatId).getMsgId();
        }
        DbChat chat = m_dbs.getChat(chatId);
        // The chat's last message and new count are set by hand because the chat list query reads
        // them; six messages give the new_msg_count of 6 checked there.
        chat.setLastMsgId(lastId);
        chat.setNewMsgCount(sent.length);
        assertTrue(m_dbs.updateChat(chat));

        for (int i = 0; i < sent.length; i++)
        {
            // Ids are taken to be consecutive: with six messages, index i reads lastId - 5 + i, so
            // the image at index 0 is lastId - 5 and the plain text at index 5 is lastId itself.
            MsgData back = MsgDataFactory.createMsgDataFromDbMessage(m_dbs.getMessage(lastId - sent.length + 1 + i));
            assertEquals(sent[i].getContentType(), back.getContentType());
            assertNotEquals(ContentType.INVALID, back.getContentType());
            // Every field of the content (file names, length, effect, duration, cover...)
            assertArrayEquals(sent[i].generateContentData(), back.generateContentData());
        }
        // lastId - 2 is index 3 of sent, the puzzle, and lastId - 1 is index 4, the event; both
        // are then checked through their own getters as well.
        MsgDataPuzzle puzzleBack = (MsgDataPuzzle) MsgDataFactory.createMsgDataFromDbMessage(m_dbs.getMessage(lastId - 2));
        assertArrayEquals(puzzle.getOrder(), puzzleBack.getOrder());
        assertEquals(3, puzzleBack.getGrid());
        MsgDataEvent eventBack = (MsgDataEvent) MsgDataFactory.createMsgDataFromDbMessage(m_dbs.getMessage(lastId - 1));
        assertEquals(event.getUsers(), eventBack.getUsers());

        // The chat list's query (ChatListFragment) and the contact list's (ContactListFragment)
        try (Cursor c = m_ctx.getContentResolver().query(TableChat.CONTENT_URI, new String[] {"chat._id", "chat.new_msg_count",
                "contact.name", "number.number", "message.content_type", "message.text"}, null, null, "chat.time_modified DESC"))
        {
            // Only one chat exists, so it is the first row of the time_modified DESC order;
            // columns 4 and 5 must show the plain text, the message set as the chat's last one
            // above.
            assertTrue(c.moveToFirst());
            assertEquals(sent.length, c.getInt(1));
            assertEquals("Anna", c.getString(2));
            assertEquals("+41791234567", c.getString(3));
            assertEquals(ContentType.PLAIN.getValue(), c.getInt(4));
            assertEquals("Hello Anna", c.getString(5));
        }
        try (Cursor c = m_ctx.getContentResolver().query(TableContact.CONTENT_URI, new String[] {"contact._id", "contact.name",
                "contact.jab_num_id", "number.number", "chat._id AS chat_id"}, "contact.jab_num_id NOT NULL", null, null))
        {
            // Column 4 is the chat id under the alias chat_id, so the contact row must carry the
            // chat created for it.
            assertTrue(c.moveToFirst());
            assertEquals("+41791234567", c.getString(3));
            assertEquals(chatId, c.getLong(4));
        }
        // Index 0 works because this contact is the only one inserted in this test.
        assertEquals("+41791234567", m_dbs.getContactList(true).get(0).getJabberNumber());
    }

    @Test
    public void groupKeepsOccupantsAndSendStatusPerOccupant()
    {
        DbGroup group = new DbGroup("41790000000", "Team", "key-1", null);
        assertTrue(m_dbs.insertGroup(group));
        for (String user : new String[] {"41790000001", "41790000002"})
        {
            // Each occupant row takes the group id read back after insertGroup succeeded, which is
            // the id the occupant query below filters on.
            assertTrue(m_dbs.insertOccupant(new DbOccupant(group.getGroupId(), user, false)));
        }
        long chatId = TestHost.newChat(-1L, group.getGroupId());
        DbMessage message = store(new MsgDataPlain("Hi all"), chatId);
        for (String user : new String[] {"41790000001", "41790000002"})
        {
            // Both recipients start as SENT; only the second is then changed to DELIVERED through
            // a get, set and update round trip.
            assertTrue(m_dbs.insertSendStatus(new DbSendStatus(message.getMsgId(), user, DbMessage.Status.SENT)));
        }
        DbSendStatus delivered = m_dbs.getSendStatus(message.getMsgId(), "41790000002");
        delivered.setStatus(DbMessage.Status.DELIVERED);
        assertTrue(m_dbs.updateSendStatus(delivered));

        assertEquals(2, m_dbs.getSendStatusCount(message.getMsgId()));
        // The occupant list's query (GroupInfoFragment) and the send status list's (SendStatusFragment)
        try (Cursor c = m_ctx.getContentResolver().query(TableOccupant.CONTENT_URI, new String[] {"_id", "user", "is_admin"},
                "group_id=" + group.getGroupId(), null, null))
        {
            assertEquals(2, c.getCount());
        }
        try (Cursor c = m_ctx.getContentResolver().query(TableSendStatus.CONTENT_URI, null,
                "message_id=" + message.getMsgId(), null, "status ASC, time ASC"))
        {
            // The rows are ordered by status first, so the last row is the one with the highest
            // status value; this check holds only if DELIVERED's value is above SENT's.
            assertTrue(c.moveToLast());
            assertEquals("41790000002", c.getString(c.getColumnIndex("to_user")));
            assertEquals(DbMessage.Status.DELIVERED.getValue(), c.getInt(c.getColumnIndex("status")));
        }
        assertEquals("Team", m_dbs.getGroupForKey("key-1").getName());
    }

    @Test
    public void deleteOptionsKeepDaysKeepHundredOrDeleteChat() throws Exception
    {
        long chatId = TestHost.newChat(-1L, -1L);
        // 103 plain messages; with the image stored below the chat holds 104, and 2 of them are
        // older than 30 days.
        for (int i = 0; i < 103; i++)
        {
            DbMessage message = new MsgDataPlain("m" + i).createDbMessage(m_ctx, chatId);
            // The first two are 40 days old
            message.setTime(new Date(System.currentTimeMillis() - (i < 2 ? 40L * 24 * 3600 * 1000 : 0)));
            assertTrue(m_dbs.insertMessage(message));
        }
        // With consecutive ids, 102 below the last of the 103 is the first message, one of the two
        // 40-day-old ones; a send status is attached to it to check that deleting the message also
        // removes its status.
        long oldId = m_dbs.getLastMessageId(chatId) - 102;
        assertTrue(m_dbs.insertSendStatus(new DbSendStatus(oldId, "41790000001", DbMessage.Status.SENT)));
        DbMessage image = store(new MsgDataImage(m_ctx, file("photo.jpg", Color.RED)), chatId);
        // The path is taken while the message exists, so the file can still be checked after
        // deleteChat.
        File imageFile = StorageHelper.getOutOfBandFile(m_ctx, image.getOutOfBandFile());

        // 30 is an int and 100L a long, so the two calls can reach different overloads; going by
        // the counts, the first drops the 2 messages older than 30 days (104 to 102) and the
        // second keeps the newest 100 (102 to 100).
        assertTrue(m_dbs.deleteMessages(chatId, 30));
        assertEquals(102, countMessages(chatId));
        assertEquals(0, m_dbs.getSendStatusCount(oldId));
        assertTrue(m_dbs.deleteMessages(chatId, 100L));
        assertEquals(100, countMessages(chatId));
        // The image was stored last, so it is among the newest 100 and its media file stays.
        assertNotNull(m_dbs.getMessage(image.getMsgId()));
        assertTrue(imageFile.exists());

        // Deleting the chat must remove its remaining 100 messages and the image's file in the
        // out-of-band folder.
        assertTrue(m_dbs.deleteChat(chatId));
        assertNull(m_dbs.getChat(chatId));
        assertEquals(0, countMessages(chatId));
        assertFalse(imageFile.exists());
    }

    @Test
    public void thumbnailShowsTheWrappingNotTheContentAndNoneForAudioOrMissingFile() throws Exception
    {
        long chatId = TestHost.newChat(-1L, -1L);
        // A 3:2 photo; the wrapping picture is square
        MsgDataImage wrapped = new MsgDataImage(m_ctx, file("photo.jpg", Color.GREEN));
        // Only this first image gets the package cover; the second image below is the same picture
        // without one.
        wrapped.setPackageCover(101);
        Bitmap wrapping = thumbnail(store(wrapped, chatId));
        assertEquals(wrapping.getWidth(), wrapping.getHeight());
        Bitmap content = thumbnail(store(new MsgDataImage(m_ctx, file("photo.jpg", Color.GREEN)), chatId));
        // Without a cover, the thumbnail keeps the photo's 90 x 60 landscape shape.
        assertTrue(content.getWidth() > content.getHeight());

        MsgDataAudio audio = new MsgDataAudio(m_ctx, file("voice.m4a", Color.GREEN), 1f, MsgDataAudio.AudioEffect.NONE);
        assertNull(store(audio, chatId).getThumbnailData());
        // A received image before its download: no file yet
        MsgDataImage notYet = new MsgDataImage(m_ctx, file("late.jpg", Color.GREEN));
        // Unlike store, this path copies nothing into the out-of-band folder, so the message has
        // no local file to make a thumbnail from and the result must be null.
        assertNull(MsgDataFactory.createDbMessageForMsgData(m_ctx, notYet, chatId).getThumbnailData());
    }

    /** The thumbnail as the message list decodes it */
    private static Bitmap thumbnail(DbMessage message)
    {
        // Decodes the whole byte array; a message without thumbnail data would make this throw, so
        // the helper is called only where a thumbnail is expected.
        return BitmapFactory.decodeByteArray(message.getThumbnailData(), 0, message.getThumbnailData().length);
    }

    /** Stores a message as the service does: its file in the app's media folder first. */
    private DbMessage store(MsgData data, long chatId)
    {
        // Messages with no source file skip the copy and are inserted as they are.
        if (data.getOutOfBandFileSource() != null)
        {
            // The copy goes to the local name the message data reports, so the file is where
            // createDbMessageForMsgData looks for it; the thumbnail test shows that without this
            // copy no thumbnail is made.
            assertTrue(StorageHelper.copyFile(new File(data.getOutOfBandFileSource().getPath()),
                    StorageHelper.getOutOfBandFile(m_ctx, data.getOutOfBandFileLocal())));
        }
        DbMessage message = MsgDataFactory.createDbMessageForMsgData(m_ctx, data, chatId);
        // Every stored message is marked RECEIVED before the insert.
        message.setStatus(DbMessage.Status.RECEIVED);
        assertTrue(m_dbs.insertMessage(message));
        return message;
    }

    private int countMessages(long chatId)
    {
        // Only PLAIN and IMAGE are counted, the two types the delete test stores; messages of any
        // other type would be missed.
        return m_dbs.getMessageCount(chatId, ContentType.PLAIN) + m_dbs.getMessageCount(chatId, ContentType.IMAGE);
    }

    /** A picture of one colour in the cache folder (any file for non-images). */
    static Uri file(String name, int color) throws Exception
    {
        // Using a name again overwrites the cache file, so a message must be stored before file is
        // called again with the same name, as the thumbnail test does with photo.jpg.
        File file = new File(TestHost.app().getCacheDir(), name);
        // The picture is always 90 x 60 (3:2) and always JPEG whatever the extension, so the audio
        // and video files hold JPEG bytes too.
        Bitmap bitmap = Bitmap.createBitmap(90, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Local file names carry the millisecond: one file per millisecond
        Thread.sleep(2);
        return Uri.fromFile(file);
    }
}
