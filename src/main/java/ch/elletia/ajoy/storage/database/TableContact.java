/*
 * Defines the contact table: its content-provider URI and MIME types, its column names, and the
 * SQL that creates it with an index on name. The chat and number tables reference its _id with ON
 * DELETE CASCADE. CREATE_INDEX_NAME is public and is also run by the version 1-to-2 migration.
 */
package ch.elletia.ajoy.storage.database;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

public class TableContact implements BaseColumns {

	// URI definitions
	public static final Uri  CONTENT_URI = Uri.parse("content://ch.elletia.ajoy.storage.provider/contact");

	public static final String CONTENT_DIRECTORY = "contact";
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.ch.elletia.ajoy.storage.provider.contact";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.ch.elletia.ajoy.storage.provider.contact";

	// Contact table data fields
	public static final String TABLE_NAME = "contact";
	public static final String COLUMN_ID = BaseColumns._ID;
	public static final String COLUMN_NAME = "name";				// Friendly name of contact
	public static final String COLUMN_JABBER_NUM_ID = "jab_num_id";	// Selected number (entry within number table)

	// Contact table commands
	public static final String CREATE_INDEX_NAME = "CREATE INDEX contact_name_idx ON "+TABLE_NAME+"("+COLUMN_NAME+");";
	/**
	 * jab_num_id carries no foreign key, so deleting a number row leaves it unchanged.
	 */
	private static final String CREATE_TABLE = "CREATE TABLE "+TABLE_NAME+"("+COLUMN_ID+" INTEGER PRIMARY KEY AUTOINCREMENT"
											 +", "+COLUMN_NAME+" TEXT NOT NULL"+
											 	", "+COLUMN_JABBER_NUM_ID+" INTEGER" +
											 ");";


	public static void onCreate(SQLiteDatabase db) {
		// The table must exist before the index on it can be created.
		db.execSQL(CREATE_TABLE);
		db.execSQL(CREATE_INDEX_NAME);
	}


}
