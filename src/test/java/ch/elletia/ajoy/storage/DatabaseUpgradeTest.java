/*
 * Builds a version 1 database file by hand, holding a contact, a number, a chat and its last
 * message. DbStorage then opens the file, so the upgrade runs. The chat and its last message text
 * must survive. The send-status table must then accept a row for that message and count it.
 */
package ch.elletia.ajoy.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.elletia.ajoy.TestHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest
{
    @After
    public void tearDown() throws Exception
    {
        TestHost.reset();
    }

    @Test
    public void versionOneDatabaseKeepsItsChatsAndTakesGroupSendStatus()
    {
        // The version 1 schema: no groups, occupants or send states
        Context context = TestHost.app();
        // The databases folder may not exist yet in a fresh Robolectric app, so it is created
        // before the file is opened.
        context.getDatabasePath("aJoy.db").getParentFile().mkdirs();
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("aJoy.db"), null);
        v1.execSQL("CREATE TABLE contact(_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, jab_num_id INTEGER)");
        v1.execSQL("CREATE TABLE number(_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER NOT NULL, label TEXT NOT NULL, "
                + "number TEXT NOT NULL, FOREIGN KEY(contact_id) REFERENCES contact(_id) ON DELETE CASCADE)");
        v1.execSQL("CREATE TABLE chat(_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, time_created INTEGER NOT NULL, "
                + "time_modified INTEGER NOT NULL, new_msg_count INTEGER NOT NULL, last_msg_id INTEGER, "
                + "FOREIGN KEY(contact_id) REFERENCES contact(_id) ON DELETE CASCADE)");
        v1.execSQL("CREATE TABLE message(_id INTEGER PRIMARY KEY AUTOINCREMENT, chat_id INTEGER NOT NULL, time INTEGER NOT NULL, "
                + "version INTEGER NOT NULL, content_type INTEGER NOT NULL, status INTEGER NOT NULL, outbound INTEGER NOT NULL, "
                + "outofband_file TEXT, text TEXT, content_data BLOB, thumbnail_data BLOB, "
                + "FOREIGN KEY(chat_id) REFERENCES chat(_id) ON DELETE CASCADE)");
        // Contact 4 with chat 5, which names message 12 as its last; getChatForContact(4) and
        // getLastMsgId read exactly these ids back.
        v1.execSQL("INSERT INTO contact VALUES(4, 'Anna', 1)");
        v1.execSQL("INSERT INTO number VALUES(1, 4, 'mobile', '+41791234567')");
        v1.execSQL("INSERT INTO chat VALUES(5, 4, 1000, 2000, 1, 12)");
        v1.execSQL("INSERT INTO message VALUES(12, 5, 2000, 1, 1, 6, 0, NULL, 'Hello', NULL, NULL)");
        // Stamping version 1 marks the file as the old schema when DbStorage opens it.
        v1.setVersion(1);
        v1.close();

        DbStorage dbs = new DbStorage(context);
        DbChat chat = dbs.getChatForContact(4);
        assertEquals("Hello", chat.getLastMsgText());
        // Send states were not part of version 1, so this insert only works after the upgrade.
        assertTrue(dbs.insertSendStatus(new DbSendStatus(chat.getLastMsgId(), "41790000001", DbMessage.Status.SENT)));
        assertEquals(1, dbs.getSendStatusCount(chat.getLastMsgId()));
    }
}
