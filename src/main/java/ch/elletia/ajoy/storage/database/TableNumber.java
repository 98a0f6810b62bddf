/*
 * Describes the number table, where each row holds one labelled number string that belongs to a
 * contact row. onCreate creates the table and then an index on contact_id.
 */
package ch.elletia.ajoy.storage.database;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class TableNumber implements android.provider.BaseColumns {

	// Database
	public static final String TABLE_NAME = "number";

	// Content Provider
	public static final Uri CONTENT_URI = Uri
			.parse("content://ch.elletia.ajoy.storage.provider/" + TABLE_NAME);
	public static final String CONTENT_DIRECTORY = "number";
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.ch.elletia.ajoy.storage.provider."
			+ TABLE_NAME;
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.ch.elletia.ajoy.storage.provider."
			+ TABLE_NAME;

	// Columns
	public static final String COLUMN_ID = "_id";
	/**
	 * Required; when foreign-key enforcement is on, deleting the contact also removes its numbers.
	 */
	public static final String COLUMN_CONTACT_ID = "contact_id";
	/**
	 * Declared NOT NULL, as is number, so an insert without both values fails.
	 */
	public static final String COLUMN_LABEL = "label";
	public static final String COLUMN_NUMBER = "number";

	// Commands
	public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME
			+ "(" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_CONTACT_ID + " INTEGER NOT NULL, " + COLUMN_LABEL
			+ " TEXT NOT NULL, " + COLUMN_NUMBER + " TEXT NOT NULL, "
			+ "FOREIGN KEY(" + COLUMN_CONTACT_ID
			+ ") REFERENCES contact(_id) ON DELETE CASCADE);";

	/**
	 * Expands to CREATE INDEX number_contact_id_idx ON number(contact_id);, which serves lookups
	 * of one contact's numbers.
	 */
	public static final String CREATE_INDEX_CONTACT_ID = "CREATE INDEX "
			+ TABLE_NAME + "_" + COLUMN_CONTACT_ID + "_idx ON " + TABLE_NAME
			+ "(" + COLUMN_CONTACT_ID + ");";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(CREATE_TABLE);

		database.execSQL(CREATE_INDEX_CONTACT_ID);
	}

}
