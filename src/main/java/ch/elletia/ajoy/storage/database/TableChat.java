package ch.elletia.ajoy.storage.database;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Schema and content-provider constants for the chat table.
 */
public class TableChat implements BaseColumns {

	// URI definitions
	public static final Uri  CONTENT_URI = Uri.parse("content://ch.elletia.ajoy.storage.provider/chat");

	public static final String CONTENT_DIRECTORY = "chat";
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.ch.elletia.ajoy.storage.provider.chat";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.ch.elletia.ajoy.storage.provider.chat";

	// Chat table data fields
	public static final String TABLE_NAME = "chat";
	public static final String COLUMN_ID = BaseColumns._ID;
	public static final String COLUMN_CONTACT_ID = "contact_id";		// Identification of the contact the chat refers to
	public static final String COLUMN_GROUP_ID = "group_id";			// Identification of the group the chat refers to
	public static final String COLUMN_TIME_CREATED = "time_created";	// Timestamp, seconds from the epoch to chat creation time
	public static final String COLUMN_TIME_MODIFIED = "time_modified";	// Timestamp, seconds from the epoch to last modification time
	public static final String COLUMN_NEW_MSG_COUNT = "new_msg_count";	// Number of new messages for the chat
	public static final String COLUMN_LAST_MSG_ID = "last_msg_id";		// ID of the last message in the chat

	// Chat table commands
	public static final String CREATE_INDEX_CONTACT_ID = "CREATE INDEX chat_contact_id_idx ON "+TABLE_NAME+"("+COLUMN_CONTACT_ID+");";
	public static final String CREATE_INDEX_GROUP_ID = "CREATE INDEX chat_group_id_idx ON "+TABLE_NAME+"("+COLUMN_GROUP_ID+");";
	public static final String CREATE_INDEX_TIME_MODIFIED = "CREATE INDEX chat_time_modified_idx ON "+TABLE_NAME+"("+COLUMN_TIME_MODIFIED+");";
	/**
	 * Deleting a contact or group deletes its chats, but only while foreign keys are on. Both
	 * timestamps default to Unix seconds at insert. new_msg_count has no default and must be
	 * supplied. last_msg_id has no foreign key, so deleting a message leaves it unchanged.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE "+TABLE_NAME+"("+COLUMN_ID+" INTEGER PRIMARY KEY AUTOINCREMENT"
											 +", "+COLUMN_CONTACT_ID+" INTEGER"+
											 	", "+ COLUMN_GROUP_ID+" INTEGER"+
											 	", "+COLUMN_TIME_CREATED+" INTEGER NOT NULL DEFAULT (strftime('%s','now'))"+
											 	", "+COLUMN_TIME_MODIFIED+" INTEGER NOT NULL DEFAULT (strftime('%s','now'))"+
											 	", "+COLUMN_NEW_MSG_COUNT+" INTEGER NOT NULL"+
											 	", "+COLUMN_LAST_MSG_ID+" INTEGER"+
											 	", FOREIGN KEY("+COLUMN_CONTACT_ID+") REFERENCES "+TableContact.TABLE_NAME+"("+TableContact.COLUMN_ID +
											 	") ON DELETE CASCADE" +
											 	", FOREIGN KEY("+COLUMN_GROUP_ID+") REFERENCES "+TableGroup.TABLE_NAME+"("+TableGroup.COLUMN_ID +
											 	") ON DELETE CASCADE" +
											 ");";

	// Result field aliases
	public static final String CHAT_ID_ALIAS = "chat_id";


	/**
	 * The table must exist before its indexes are created.
	 */
	public static void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE);
		db.execSQL(CREATE_INDEX_CONTACT_ID);	// Speeds up cascading deletion of contacts
		db.execSQL(CREATE_INDEX_GROUP_ID);		// Speeds up cascading deletion of groups
		db.execSQL(CREATE_INDEX_TIME_MODIFIED);	// Used for sorting
	}


}
