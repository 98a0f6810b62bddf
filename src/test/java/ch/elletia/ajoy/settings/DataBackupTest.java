package ch.elletia.ajoy.settings;

import android.app.backup.BackupManager;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.elletia.ajoy.DataBackupAgent;
import ch.elletia.ajoy.TestHost;
import ch.elletia.ajoy.utilities.StorageHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The backed-up preferences. Copying the file into the backup and back is Android's native
 * backup helper, which this host lacks (it writes nothing): what runs here is the app's part.
 */
@RunWith(RobolectricTestRunner.class)
public class DataBackupTest
{
    @After
    public void tearDown() throws Exception
    {
        TestHost.reset();
    }

    @Test
    public void backedUpCounterAsksForABackup()
    {
        String user = TestHost.register();
        String name = StorageHelper.createServerOutOfBandFileName(TestHost.app(), Uri.parse("file:///sdcard/photo.jpg"));

        assertEquals(user + "-Android-1.jpg", name);
        assertEquals(1, DataBackupAgent.getBackupSharedPreferences(TestHost.app()).getInt("storage_file_counter", 0));
        assertTrue(shadowOf(new BackupManager(TestHost.app())).isDataChanged());
    }
}
