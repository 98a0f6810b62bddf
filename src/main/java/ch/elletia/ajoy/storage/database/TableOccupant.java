/*
 * Stores group membership: each row ties a user string to a row of the _group table and keeps an
 * is_admin flag as a NOT NULL integer. The SQL strings are private, so onCreate is the only way to
 * build the table and its two indexes. It runs CREATE TABLE first because each index needs the
 * table.
 */
package ch.elletia.ajoy.storage.database;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class TableOccupant implements android.provider.BaseColumns {

	// Table
	public static final String TABLE_NAME = "occupant";

	// Provider
	public static final Uri CONTENT_URI = Uri
			.parse("content://ch.elletia.ajoy.storage.provider/" + TABLE_NAME);
	public static final String CONTENT_DIRECTORY = "occupant";
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.ch.elletia.ajoy.storage.provider."
			+ TABLE_NAME;
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.ch.elletia.ajoy.storage.provider."
			+ TABLE_NAME;

	// Columns
	public static final String COLUMN_ID = "_id";
	/**
	 * Required; when foreign-key enforcement is on, deleting the group removes its occupants.
	 */
	public static final String COLUMN_GROUP_ID = "group_id";
	public static final String COLUMN_USER = "user";
	public static final String COLUMN_IS_ADMIN = "is_admin";

	// Commands
	private static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME
			+ "(" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_GROUP_ID + " INTEGER NOT NULL, " + COLUMN_USER
			+ " TEXT NOT NULL, " + COLUMN_IS_ADMIN + " INTEGER NOT NULL, "
			+ "FOREIGN KEY(" + COLUMN_GROUP_ID
			+ ") REFERENCES _group(_id) ON DELETE CASCADE);";

	/**
	 * Expands to CREATE INDEX occupant_group_id_idx ON occupant(group_id);
	 */
	private static final String CREATE_INDEX_GROUP_ID = "CREATE INDEX "
			+ TABLE_NAME + "_" + COLUMN_GROUP_ID + "_idx ON " + TABLE_NAME
			+ "(" + COLUMN_GROUP_ID + ");";

	/**
	 * Expands to CREATE INDEX occupant_user_idx ON occupant(user);. No unique constraint covers
	 * group_id and user, so the same user can be stored twice in one group.
	 */
	private static final String CREATE_INDEX_USER = "CREATE INDEX "
			+ TABLE_NAME + "_" + COLUMN_USER + "_idx ON " + TABLE_NAME + "("
			+ COLUMN_USER + ");";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(CREATE_TABLE);

		database.execSQL(CREATE_INDEX_GROUP_ID);
		database.execSQL(CREATE_INDEX_USER);
	}
}
