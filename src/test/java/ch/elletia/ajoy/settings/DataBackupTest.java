/*
 * Round-trips the backup SharedPreferences through DataBackupAgent. Values are written, a backup
 * goes to a data file in the cache directory, and the preferences are cleared. A restore from that
 * file must then bring both values back. Each file descriptor is closed after its step, so the
 * restore reads a complete file.
 */
package ch.elletia.ajoy.settings;

import android.app.Application;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.BackupAgentController;

import java.io.File;

import ch.elletia.ajoy.DataBackupAgent;
import ch.elletia.ajoy.TestHost;
import ch.elletia.ajoy.utilities.StorageHelper;

import static android.os.ParcelFileDescriptor.MODE_CREATE;
import static android.os.ParcelFileDescriptor.MODE_READ_ONLY;
import static android.os.ParcelFileDescriptor.MODE_READ_WRITE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The backed-up preferences go through the agent into a data file, as the backup transport keeps
 * them, and come back from it (the native part of the framework is ShadowBackupNative).
 */
@RunWith(RobolectricTestRunner.class)
public class DataBackupTest
{
    @Test
    public void backupAndRestoreBringThePreferencesBack() throws Exception
    {
        Application app = TestHost.app();
        // Creating an out-of-band file name is expected to raise storage_file_counter to 1, which
        // is checked after the restore.
        StorageHelper.createServerOutOfBandFileName(app, Uri.parse("file:///sdcard/photo.jpg"));
        SharedPreferences preferences = DataBackupAgent.getBackupSharedPreferences(app);
        preferences.edit().putInt("group_key_counter", 7).commit();
        // The commit must have told BackupManager that backup data changed.
        assertTrue(shadowOf(new BackupManager(app)).isDataChanged());

        // BackupAgentController creates the agent with an application context, as the framework
        // would.
        DataBackupAgent agent = BackupAgentController.of(new DataBackupAgent()).create().get();
        File data = new File(app.getCacheDir(), "backup.data");
        File newState = new File(app.getCacheDir(), "backup.state");
        try (ParcelFileDescriptor out = ParcelFileDescriptor.open(data, MODE_READ_WRITE | MODE_CREATE);
                ParcelFileDescriptor state = ParcelFileDescriptor.open(newState, MODE_READ_WRITE | MODE_CREATE))
        {
            // The old state is null, as on a first backup.
            agent.onBackup(null, new BackupDataOutput(out.getFileDescriptor()), state);
        }
        // Wipes the preferences, so only the restore can bring the values back.
        preferences.edit().clear().commit();

        try (ParcelFileDescriptor in = ParcelFileDescriptor.open(data, MODE_READ_ONLY);
                ParcelFileDescriptor state = ParcelFileDescriptor.open(newState, MODE_READ_WRITE | MODE_CREATE))
        {
            // 1 is passed as the app version code of the backed-up data.
            agent.onRestore(new BackupDataInput(in.getFileDescriptor()), 1, state);
        }
        agent.reloadSharedPreferences(); // as the framework does after a restore
        // 1 and 7 show that both counters came back: the one raised as a side effect and the one
        // set directly.
        assertEquals(1, preferences.getInt("storage_file_counter", 0));
        assertEquals(7, preferences.getInt("group_key_counter", 0));
    }
}
