/*
 * Defines the schema of the message table, plus the content-provider address and MIME types for
 * it. onCreate first builds the table, where each row belongs to a chat row through chat_id. It
 * then adds indexes on chat_id and time, and it must run CREATE TABLE first because each index
 * needs the table to exist.
 */
package ch.elletia.ajoy.storage.database;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class TableMessage implements android.provider.BaseColumns {

	// Database
	public static final String TABLE_NAME = "message";

	public static final Uri CONTENT_URI = Uri
			.parse("content://ch.elletia.ajoy.storage.provider/" + TABLE_NAME);
	public static final String CONTENT_DIRECTORY = "message";
	/**
	 * Type for a result holding many message rows; CONTENT_ITEM_TYPE below is the type for a
	 * single row.
	 */
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.ch.elletia.ajoy.storage.provider."
			+ TABLE_NAME;
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.ch.elletia.ajoy.storage.provider."
			+ TABLE_NAME;

	// Columns
	public static final String COLUMN_ID = "_id";
	/**
	 * Required, and must match a chat _id; when SQLite foreign-key enforcement is on, deleting
	 * that chat deletes its messages too.
	 */
	public static final String COLUMN_CHAT_ID = "chat_id";
	/**
	 * The only nullable INTEGER column; every other INTEGER column is declared NOT NULL.
	 */
	public static final String COLUMN_COUNT_DELIVERED = "count_delivered";
	/**
	 * Stored as a nullable BLOB, as is thumbnail_data.
	 */
	public static final String COLUMN_CONTENT_DATA = "content_data";
	public static final String COLUMN_CONTENT_TYPE = "content_type";
	public static final String COLUMN_OUTBOUND = "outbound";
	public static final String COLUMN_OUTOFBAND_FILE = "outofband_file";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_TEXT = "text";
	public static final String COLUMN_THUMBNAIL_DATA = "thumbnail_data";
	/**
	 * When an insert leaves this out, the default strftime('%s','now') fills in Unix time in whole
	 * seconds, not milliseconds.
	 */
	public static final String COLUMN_TIME = "time";
	public static final String COLUMN_FROM_USER = "from_user";
	public static final String COLUMN_VERSION = "version";

	// Commands

	public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME
			+ "(" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_CHAT_ID + " INTEGER NOT NULL, " + COLUMN_TIME
			+ " INTEGER NOT NULL " + "DEFAULT (strftime('%s','now')), "
			+ COLUMN_VERSION + " INTEGER NOT NULL, " + COLUMN_CONTENT_TYPE
			+ " INTEGER NOT NULL, " + COLUMN_STATUS + " INTEGER NOT NULL, "
			+ COLUMN_OUTBOUND + " INTEGER NOT NULL, " + COLUMN_OUTOFBAND_FILE
			+ " TEXT, " + COLUMN_TEXT + " TEXT, " + COLUMN_CONTENT_DATA
			+ " BLOB, " + COLUMN_THUMBNAIL_DATA + " BLOB, " + COLUMN_FROM_USER
			+ " TEXT, " + COLUMN_COUNT_DELIVERED + " INTEGER, FOREIGN KEY("
			+ COLUMN_CHAT_ID + ") REFERENCES chat(_id) ON DELETE CASCADE);";

	/**
	 * Expands to CREATE INDEX message_time_idx ON message(time);
	 */
	public static final String CREATE_INDEX_TIME = "CREATE INDEX "
			+ TABLE_NAME + "_" + COLUMN_TIME + "_idx ON " + TABLE_NAME + "("
			+ COLUMN_TIME + ");";

	public static final String CREATE_INDEX_CHAT_ID = "CREATE INDEX "
			+ TABLE_NAME + "_" + COLUMN_CHAT_ID + "_idx ON " + TABLE_NAME
			+ "(" + COLUMN_CHAT_ID + ");";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(CREATE_TABLE);

		database.execSQL(CREATE_INDEX_CHAT_ID);
		database.execSQL(CREATE_INDEX_TIME);
	}
}
