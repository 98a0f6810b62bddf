/*
 * Records delivery state per recipient: each row points to a message row, names a recipient in
 * to_user, and holds a status code and a time. CREATE_TABLE builds its foreign key from
 * TableMessage constants, so renaming those constants changes this schema too. onCreate creates
 * the table and then the message_id index.
 */
package ch.elletia.ajoy.storage.database;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class TableSendStatus implements android.provider.BaseColumns {

	// Table
	public static final String TABLE_NAME = "send_status";

	// ContentProvider
	public static final Uri CONTENT_URI = Uri
			.parse("content://ch.elletia.ajoy.storage.provider/" + TABLE_NAME);
	public static final String CONTENT_DIRECTORY = "send_status";
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.ch.elletia.ajoy.storage.provider."
			+ TABLE_NAME;
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.ch.elletia.ajoy.storage.provider."
			+ TABLE_NAME;

	// Columns
	public static final String COLUMN_ID = "_id";
	/**
	 * Required; when foreign-key enforcement is on, deleting the message removes its send-status
	 * rows.
	 */
	public static final String COLUMN_MESSAGE_ID = "message_id";
	public static final String COLUMN_TO_USER = "to_user";
	public static final String COLUMN_STATUS = "status";
	/**
	 * When an insert leaves this out, the default strftime('%s','now') fills in Unix time in whole
	 * seconds.
	 */
	public static final String COLUMN_TIME = "time";

	// Commands
	private static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME
			+ "(" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_MESSAGE_ID + " INTEGER NOT NULL, " + COLUMN_TO_USER
			+ " TEXT NOT NULL, " + COLUMN_STATUS + " INTEGER NOT NULL, "
			+ COLUMN_TIME + " INTEGER NOT NULL "
			+ "DEFAULT (strftime('%s','now')), " + "FOREIGN KEY("
			+ COLUMN_MESSAGE_ID + ") REFERENCES " + TableMessage.TABLE_NAME
			+ "(" + TableMessage.COLUMN_ID + ") ON DELETE CASCADE);";

	/**
	 * Expands to CREATE INDEX send_status_message_id_idx ON send_status(message_id);
	 */
	private static final String CREATE_INDEX_MESSAGE_ID = "CREATE INDEX "
			+ TABLE_NAME + "_" + COLUMN_MESSAGE_ID + "_idx ON " + TABLE_NAME
			+ "(" + COLUMN_MESSAGE_ID + ");";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(CREATE_TABLE);

		database.execSQL(CREATE_INDEX_MESSAGE_ID);
	}
}
