/*
 * Holds the ordered schema migrations as anonymous subclasses, where getMigrationStep(n) returns
 * the step from version n to n+1. The 1-to-2 step reads the old chat and message IDs first. It
 * then creates the new tables and rebuilds number, chat and message with fresh AUTOINCREMENT IDs.
 * Along the way it rewrites the cross-references to match the renumbered rows. Each table rebuild
 * runs in its own transaction, which logs any exception and ends without being marked successful
 * instead of throwing.
 */
package ch.elletia.ajoy.storage.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

public class DatabaseUpgrade {

	// Migration steps from version N to version N+1
	private static final DatabaseUpgrade[] MIGRATION_STEPS = new DatabaseUpgrade[]{

		// Database version 1 to 2
		new DatabaseUpgrade() {
			@Override
			public void apply(SQLiteDatabase db) {
				// Read current table information
				ArrayList<Long> chatIDs = getTableIDs(db, TableChat.TABLE_NAME, TableChat.COLUMN_ID);
				// The IDs must be captured before the rebuilds below renumber the rows.
				ArrayList<Long> messageIDs = getTableIDs(db, "message", "_id");

				// Create the new tables
				TableGroup.onCreate(db);
				TableOccupant.onCreate(db);
				TableSendStatus.onCreate(db);

				// Migrate old tables
				upgradeTableNumberFromV1ToV2(db);
				db.execSQL(TableContact.CREATE_INDEX_NAME);
				// Order matters: chats are still addressed by their old IDs when last_msg_id is
				// remapped, and messages are remapped to new chat IDs before the message table
				// itself is rebuilt.
				updateTableChatWithNewMessageIDs(db, chatIDs, messageIDs);
				upgradeTableChatFromV1ToV2(db);
				updateTableMessageWithNewChatIDs(db, chatIDs);
				upgradeTableMessageFromV1ToV2(db);
			}
		},

		// Add next version steps here ...

	};


	// Get migration steps
	public static DatabaseUpgrade getMigrationStep(int nOldVersion) {
		// Version 1 maps to index 0; a version with no entry, such as 2 while the array holds one
		// step, throws ArrayIndexOutOfBoundsException.
		return MIGRATION_STEPS[nOldVersion-1];
	}


	// Get the list of IDs within a database
	private static ArrayList<Long> getTableIDs(SQLiteDatabase db, String tableName, String columnName) {
		ArrayList<Long> result = new ArrayList<>();
		Cursor c = db.rawQuery("SELECT "+columnName+" FROM "+tableName+" ORDER BY "+columnName, null);
		// On an empty table moveToFirst leaves the cursor after the last row, so the loop is
		// skipped and an empty list is returned; otherwise the IDs come back in ascending order.
		c.moveToFirst();
		while (!c.isAfterLast()) {
			result.add(c.getLong(c.getColumnIndex(columnName)));
			c.moveToNext();
		}
		c.close();
		return result;
	}


	// Update chat table with new message IDs
	private static void updateTableChatWithNewMessageIDs(SQLiteDatabase db, ArrayList<Long> chatIDs, ArrayList<Long> messageIDs) {
		// Walk through all chats
		for (Long chatID : chatIDs) {
			// Retrieve the unique ID of the last message
			Cursor c = db.rawQuery("SELECT "+TableChat.COLUMN_LAST_MSG_ID+" FROM "+TableChat.TABLE_NAME+" WHERE "+TableChat.COLUMN_ID+"="+chatID, null);
			c.moveToFirst();
			if (!c.isAfterLast()) {
				long lastMessageID = c.getLong(c.getColumnIndex(TableChat.COLUMN_LAST_MSG_ID));
				ContentValues newValues = new ContentValues();
				// A rebuilt table numbers rows 1, 2, 3 in old ID order, so the new ID is the list
				// position plus one: for old message IDs [3, 7, 12], a last_msg_id of 7 becomes 2,
				// and an ID not in the list becomes -1 + 1 = 0.
				newValues.put(TableChat.COLUMN_LAST_MSG_ID, messageIDs.indexOf(lastMessageID) + 1L);
				db.update(TableChat.TABLE_NAME, newValues, TableChat.COLUMN_ID + "=" + chatID.toString(), null);
			}
			c.close();
		}
	}


	// Update chat IDs of messages
	private static void updateTableMessageWithNewChatIDs(SQLiteDatabase db, ArrayList<Long> chatIDs) {
		// Walk through all chats
		long newChatID = 1;
		// Ascending order keeps the updates from colliding: for old chat IDs [2, 5, 9], they
		// become 1, 2, 3, and each new ID is at most the old one, so rows already rewritten are
		// never matched again.
		for (Long chatID : chatIDs) {
			ContentValues newValues = new ContentValues();
			newValues.put("chat_id", newChatID);
			db.update("message", newValues, "chat_id=" + chatID.toString(), null);
			newChatID++;
		}
	}


	// Upgrade the "number" table from version 1
	private static final String LOG_TAG = "DatabaseUpgrade";
	private static void upgradeTableNumberFromV1ToV2(SQLiteDatabase db) {
		db.beginTransaction();
		try {
			// 1) Backup original table
			db.execSQL("ALTER TABLE number RENAME TO temp_number;");

			// 2) Create new table
			db.execSQL("CREATE TABLE number(_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER NOT NULL, label TEXT NOT NULL, number TEXT NOT NULL, FOREIGN KEY(contact_id) REFERENCES " + TableContact.TABLE_NAME + "(" + TableContact.COLUMN_ID + ") ON DELETE CASCADE);");

			// 3) Copy contents from backup table
			db.execSQL("INSERT INTO number(contact_id,label,number) SELECT contact_id,label,number FROM temp_number ORDER BY _id;");

			// 4) Remove temporary table
			db.execSQL("DROP TABLE temp_number;");

			// 5) Create the new indexes
			db.execSQL("CREATE INDEX number_contact_id_idx ON number(contact_id);");

			// Reached only when all five statements succeed; otherwise endTransaction discards the
			// rename, copy and drop together.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(LOG_TAG, "upgradeTableNumberFromV1ToV2 failed with error " + e.getMessage());
		} finally {
			db.endTransaction();
		}
	}


	// Upgrade the "chat" table from version 1
	private static void upgradeTableChatFromV1ToV2(SQLiteDatabase db) {
		// Rows are copied in old _id order, so the k-th old chat gets _id k, the numbering already
		// written into message.chat_id; group_id is not copied and stays NULL.
		db.beginTransaction();
		try {
			// 1) Backup original table
			db.execSQL("ALTER TABLE " + TableChat.TABLE_NAME + " RENAME TO temp_chat;");

			// 2) Create new table
			db.execSQL("CREATE TABLE " + TableChat.TABLE_NAME + "(" + TableChat.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + TableChat.COLUMN_CONTACT_ID + " INTEGER" + ", " + TableChat.COLUMN_GROUP_ID + " INTEGER" + ", " + TableChat.COLUMN_TIME_CREATED + " INTEGER NOT NULL DEFAULT (strftime('%s','now'))" + ", " + TableChat.COLUMN_TIME_MODIFIED + " INTEGER NOT NULL DEFAULT (strftime('%s','now'))" + ", " + TableChat.COLUMN_NEW_MSG_COUNT + " INTEGER NOT NULL" + ", " + TableChat.COLUMN_LAST_MSG_ID + " INTEGER" + ", FOREIGN KEY(" + TableChat.COLUMN_CONTACT_ID + ") REFERENCES " + TableContact.TABLE_NAME + "(" + TableContact.COLUMN_ID + ") ON DELETE CASCADE" + ", FOREIGN KEY(" + TableChat.COLUMN_GROUP_ID + ") REFERENCES " + TableGroup.TABLE_NAME + "(" + TableGroup.COLUMN_ID + ") ON DELETE CASCADE);");

			// 3) Copy contents from backup table
			db.execSQL("INSERT INTO " + TableChat.TABLE_NAME + "(" + TableChat.COLUMN_CONTACT_ID + "," + TableChat.COLUMN_TIME_CREATED + "," + TableChat.COLUMN_TIME_MODIFIED + "," + TableChat.COLUMN_NEW_MSG_COUNT + "," + TableChat.COLUMN_LAST_MSG_ID + ") " + "SELECT " + TableChat.COLUMN_CONTACT_ID + "," + TableChat.COLUMN_TIME_CREATED + "," + TableChat.COLUMN_TIME_MODIFIED + "," + TableChat.COLUMN_NEW_MSG_COUNT + "," + TableChat.COLUMN_LAST_MSG_ID + " FROM temp_chat ORDER BY " + TableChat.COLUMN_ID + ";");

			// 4) Remove temporary table
			db.execSQL("DROP TABLE temp_chat;");

			// 5) Create the new indexes
			db.execSQL(TableChat.CREATE_INDEX_CONTACT_ID);
			// An index moves with its renamed table and is dropped with it, so the new table needs
			// its own, created after temp_chat is gone.
			db.execSQL(TableChat.CREATE_INDEX_GROUP_ID);
			db.execSQL(TableChat.CREATE_INDEX_TIME_MODIFIED);

			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(LOG_TAG, "upgradeTableChatFromV1ToV2 failed with error " + e.getMessage());
		} finally {
			db.endTransaction();
		}
	}


	// Upgrade the "message" table from version 1
	private static void upgradeTableMessageFromV1ToV2(SQLiteDatabase db) {
		// Messages get _id 1, 2, 3 in old _id order, matching the positions already stored in
		// chat.last_msg_id; from_user and count_delivered are left NULL.
		db.beginTransaction();
		try {
			// 1) Backup original table
			db.execSQL("ALTER TABLE message RENAME TO temp_message;");

			// 2) Create new table
			db.execSQL("CREATE TABLE message(_id INTEGER PRIMARY KEY AUTOINCREMENT, chat_id INTEGER NOT NULL, time INTEGER NOT NULL DEFAULT (strftime('%s','now')), version INTEGER NOT NULL, content_type INTEGER NOT NULL, status INTEGER NOT NULL, outbound INTEGER NOT NULL, outofband_file TEXT, text TEXT, content_data BLOB, thumbnail_data BLOB, from_user TEXT, count_delivered INTEGER, FOREIGN KEY(chat_id) REFERENCES " + TableChat.TABLE_NAME + "(" + TableChat.COLUMN_ID + ") ON DELETE CASCADE);");

			// 3) Copy contents from backup table
			db.execSQL("INSERT INTO message(chat_id,time,version,content_type,status,outbound,outofband_file,text,content_data,thumbnail_data) SELECT chat_id,time,version,content_type,status,outbound,outofband_file,text,content_data,thumbnail_data FROM temp_message ORDER BY _id;");

			// 4) Remove temporary table
			db.execSQL("DROP TABLE temp_message;");

			// 5) Create the new indexes
			db.execSQL("CREATE INDEX message_chat_id_idx ON message(chat_id);");
			db.execSQL("CREATE INDEX message_time_idx ON message(time);");

			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(LOG_TAG, "upgradeTableMessageFromV1ToV2 failed with error " + e.getMessage());
		} finally {
			db.endTransaction();
		}
	}


	/**
	 * Does nothing by default; each entry in the step table overrides it.
	 */
	public void apply(SQLiteDatabase db) {}


}
