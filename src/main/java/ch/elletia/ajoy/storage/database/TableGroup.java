package ch.elletia.ajoy.storage.database;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Schema and content-provider constants for the group table. An unquoted table named group would
 * clash with the SQL keyword GROUP, which the leading underscore avoids. The URI path uses the
 * same name.
 */
public class TableGroup implements BaseColumns {

	// URI definitions
	public static final Uri  CONTENT_URI = Uri.parse("content://ch.elletia.ajoy.storage.provider/_group");

	public static final String CONTENT_DIRECTORY = "_group";
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.ch.elletia.ajoy.storage.provider._group";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.ch.elletia.ajoy.storage.provider._group";

	// Group table data fields
	public static final String TABLE_NAME = "_group";
	public static final String COLUMN_ID = BaseColumns._ID;
	public static final String COLUMN_TIME_CREATED = "time_created";	// Timestamp, seconds from the epoch to group creation time
	public static final String COLUMN_CREATOR = "creator";				// The creator of the chatgroup
	public static final String COLUMN_NAME = "name";					// Friendly room name for the chatgroup
	public static final String COLUMN_KEY = "key";						// Identifies the chatgroup
	public static final String COLUMN_IMAGE = "image";					// Optional image for the chatgroup
	public static final String COLUMN_PUSH_MODE = "push_mode";			// Push mode for the chatgroup
	public static final String COLUMN_PUSH_UNTIL = "push_until";		// Optional timestamp, seconds from epoch, until when the current push mode is active
	public static final String COLUMN_PUSH_MUTE = "push_mute";			// Push notification preferences: mute
	public static final String COLUMN_PUSH_CUSTOM = "push_custom";		// Push notification preferences: custom notification
	public static final String COLUMN_SOUND = "sound";					// Optional push notification preferences: sound
	public static final String COLUMN_LIGHT = "light";					// Optional push notification preferences: light
	public static final String COLUMN_VIBRATION = "vibration";			// Optional push notification preferences: vibration

	// Group table commands
	private static final String CREATE_TABLE = "CREATE TABLE "+TABLE_NAME+"("+COLUMN_ID+" INTEGER PRIMARY KEY AUTOINCREMENT"
												+", "+COLUMN_TIME_CREATED+" INTEGER DEFAULT (strftime('%s','now'))"+
												", "+COLUMN_CREATOR+" TEXT"+
												", "+COLUMN_NAME+" TEXT NOT NULL"+
												", "+COLUMN_KEY+" TEXT NOT NULL"+
												", "+COLUMN_IMAGE+" TEXT"+
												", "+COLUMN_PUSH_MODE+" INTEGER NOT NULL"+
												", "+COLUMN_PUSH_UNTIL+" INTEGER"+
												", "+COLUMN_PUSH_MUTE+" INTEGER NOT NULL"+
												", "+COLUMN_PUSH_CUSTOM+" INTEGER NOT NULL"+
												", "+COLUMN_SOUND+" TEXT"+
												", "+COLUMN_LIGHT+" INTEGER"+
												", "+COLUMN_VIBRATION+" INTEGER" +
											 ");";

	// Result field aliases
	public static final String GROUP_NAME_ALIAS = "group_name";


	/**
	 * Creates only the table. Cascading deletes look up chats through the group_id index on the
	 * chat table.
	 */
	public static void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE);
	}


}
