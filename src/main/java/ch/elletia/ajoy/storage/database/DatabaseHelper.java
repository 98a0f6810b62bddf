/*
 * Opens the app's single SQLite database through one shared SQLiteOpenHelper and decides what
 * happens on create, open, upgrade and downgrade. getDatabase builds the helper on its first call
 * and returns its writable database; shutdown closes it and clears the instance, so the next call
 * opens it again. A new database gets every table from the Table classes, an older one is migrated
 * step by step through DatabaseUpgrade, and a newer one has its tables dropped and recreated.
 * Foreign keys are switched on each time the database is opened writable.
 */
package ch.elletia.ajoy.storage.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {

	// Database version
	private static final int DATABASE_VERSION = 2;

	// The database name
	private static final String DATABASE_NAME = "aJoy.db";

	// Unique static instance
	private static DatabaseHelper m_instance;

	// Debug tag
	private static final String LOG_TAG = "DatabaseHelper";


	public static synchronized SQLiteDatabase getDatabase(Context context) {
		if (m_instance == null) {
			String className = context.getClass().getName();
			// Contexts whose class name contains IsolatedContext are used as given; any other
			// context is replaced by its application context, so the static helper does not hold a
			// shorter-lived one.
			if (className.contains("IsolatedContext"))
				m_instance = new DatabaseHelper(context);
			else
				m_instance = new DatabaseHelper(context.getApplicationContext());
		}
		return m_instance.getWritableDatabase();
	}

	public static synchronized void shutdown() {
		if (m_instance != null) {
			m_instance.close();
			m_instance = null;
		}
	}

	private DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// contact and _group are created before chat, whose foreign keys reference them.
		TableContact.onCreate(db);
		TableNumber.onCreate(db);
		TableGroup.onCreate(db);
		TableOccupant.onCreate(db);
		TableChat.onCreate(db);
		TableMessage.onCreate(db);
		TableSendStatus.onCreate(db);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);

		if (!db.isReadOnly()) {
			// Enable foreign key constraints
			db.execSQL("PRAGMA foreign_keys=ON;");
		}
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(LOG_TAG, "Downgrading database from version " + oldVersion + " to " + newVersion + ", which destroys old data!");

		db.execSQL("DROP TABLE IF EXISTS " + TableContact.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS number");
		db.execSQL("DROP TABLE IF EXISTS " + TableChat.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + TableGroup.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS occupant");
		db.execSQL("DROP TABLE IF EXISTS message");
		db.execSQL("DROP TABLE IF EXISTS send_status");
		onCreate(db);
	}

	/**
	 * Runs one migration step per version gap; going from 1 to 2, the loop runs once with version
	 * 1, which getMigrationStep maps to the first entry of the step table.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrade database version by version
		for (int version=oldVersion; version < newVersion; version++) {
			Log.i(LOG_TAG, "Upgrading database from version " + version + " to " + (version + 1) + " ...");
			DatabaseUpgrade.getMigrationStep(version).apply(db);
		}
	}


}
