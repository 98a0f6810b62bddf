/*
 * Backs up and restores one private SharedPreferences file through Android's key/value backup
 * service. Callers write settings to the file from getBackupSharedPreferences and then call
 * triggerBackup, which asks a shared BackupManager to schedule a backup. The system later runs
 * onBackup or onRestore, which log and hand the work to the preferences helper registered in
 * onCreate.
 */
package ch.elletia.ajoy;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;

public class DataBackupAgent extends BackupAgentHelper {

    private static final String LOG_TAG = DataBackupAgent.class.getSimpleName();

    private static final String PREFS_BACKUP_FILE = "backup_preferences";

    private static final String PREFS_BACKUP_KEY = "prefs_general";

    /**
     * Created on the first triggerBackup call with that call's context, then reused by every later
     * call.
     */
    private static BackupManager s_BackupManager; // singleton

    public static synchronized void triggerBackup(Context context)
    {
        if (s_BackupManager == null) {
            s_BackupManager = new BackupManager(context);
        }
        // Only marks the data as changed; the system decides when onBackup actually runs.
        s_BackupManager.dataChanged();
    }

    public static synchronized SharedPreferences getBackupSharedPreferences(Context context)
    {
        // Uses the same file name the helper registers in onCreate, so only values written to this
        // file are backed up.
        return context.getSharedPreferences(PREFS_BACKUP_FILE, MODE_PRIVATE);
    }

    @Override
    public void onCreate()
    {
        // Single helper for general shared preferences.
        SharedPreferencesBackupHelper helper =
      		new SharedPreferencesBackupHelper(this, PREFS_BACKUP_FILE);
        // The key labels this helper's data in the backup set, and restore matches data to the
        // helper by the same key.
        addHelper(PREFS_BACKUP_KEY, helper);
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
            ParcelFileDescriptor newState)
            throws IOException
    {
        Log.i(LOG_TAG, "Backup agent does backup...");
        super.onBackup(oldState, data, newState);
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode,
            ParcelFileDescriptor newState)
            throws IOException
    {
        Log.i(LOG_TAG, "Backup agent does restore...");
        super.onRestore(data, appVersionCode, newState);
    }
}
