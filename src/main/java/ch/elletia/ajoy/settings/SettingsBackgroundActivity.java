/*
 * A screen for choosing the chat background from four options: a separate gallery screen, an image
 * picked through a content chooser, a new camera photo, or removal of the current background. A
 * picked image or camera photo is saved as the JPEG file named by WALLPAPER_FILE through
 * StorageHelper.saveJPEGInternal, and removal deletes that name from getFilesDir(). The preference
 * fragment forwards each click to a private method of its host activity, which launches one of
 * three result launchers. On RESULT_OK the photo and pick callbacks store the image and then
 * finish with a toast, while the gallery callback only shows the toast and finishes. The camera
 * flow keeps its target URI in a field that is saved and restored through the instance state,
 * because the activity may be recreated while the camera app is in front.
 */
package ch.elletia.ajoy.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

import ch.elletia.ajoy.R;
import ch.elletia.ajoy.common.MessageDialog;
import ch.elletia.ajoy.utilities.BitmapHelper;
import ch.elletia.ajoy.utilities.StorageHelper;
import ch.elletia.ajoy.xmpp.service.XmppServiceConnection;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SettingsBackgroundActivity extends AppCompatActivity
{
    private static final String LOG_TAG = SettingsBackgroundActivity.class.getSimpleName();
    /**
     * Bundle key under which m_capturedImageUri is saved as a string.
     */
    private static final String KEY_CAPTURED_IMAGE_URI = "KEY_CAPTURED_IMAGE_URI";
    /**
     * Name of the temporary camera file, placed in the "Temp" directory that StorageHelper
     * resolves.
     */
    private static final String CAPTURED_IMAGE_NAME = "UserTemp.jpg";
    /**
     * deletePhoto builds its path under getFilesDir() from this name, and both store methods pass
     * it to saveJPEGInternal.
     */
    public static final String WALLPAPER_FILE = "Wallpaper.jpg";
    private XmppServiceConnection m_serviceConnection = null;
    /**
     * Set by takePhoto and read by storeCapturedImage once the camera returns. It is null until a
     * photo is requested.
     */
    private Uri m_capturedImageUri = null;

    /**
     * The launchers are registered as field initializers, before onCreate runs, because
     * registerForActivityResult must be called before the activity is started.
     */
    private final ActivityResultLauncher<Intent> takePhotoActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) ->
    {
        if (result.getResultCode() == Activity.RESULT_OK)
        {
            // A failure while storing is only logged, so the screen stays open and the user can
            // try another option.
            if (storeCapturedImage())
            {
                Toast.makeText(this, R.string.settings_background_image_set, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    });

    private final ActivityResultLauncher<Intent> pickPhotoActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) ->
    {
        if (result.getResultCode() == Activity.RESULT_OK)
        {
            // The picked content URI comes from the returned intent; a null URI skips storing and
            // the screen stays open.
            Uri uri = result.getData().getData();
            if (null != uri && storeChosenImage(uri))
            {
                Toast.makeText(this, R.string.settings_background_image_set, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    });

    private final ActivityResultLauncher<Intent> openGalleryActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) ->
    {
        if (result.getResultCode() == Activity.RESULT_OK)
        {
                // Nothing is stored here; this callback only confirms and closes.
                Toast.makeText(this, R.string.settings_background_image_set, Toast.LENGTH_SHORT).show();
                finish();
        }
    });

    public static class SettingsFragment extends PreferenceFragmentCompat
    {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
        {
            setPreferencesFromResource(R.xml.preferences_background, rootKey);

            // Each handler casts its host, so this fragment only works inside
            // SettingsBackgroundActivity.
            getPreferenceManager().findPreference("pref_background_gallery").setOnPreferenceClickListener(preference ->
            {
                ((SettingsBackgroundActivity)getActivity()).openGallery();
                return true;
            });

            getPreferenceManager().findPreference("pref_background_photo_lib").setOnPreferenceClickListener(preference ->
            {
                ((SettingsBackgroundActivity)getActivity()).pickPhoto();
                return true;
            });

            getPreferenceManager().findPreference("pref_background_take_pic").setOnPreferenceClickListener(preference ->
            {
                ((SettingsBackgroundActivity)getActivity()).takePhoto();
                return true;
            });

            getPreferenceManager().findPreference("pref_background_remove").setOnPreferenceClickListener(preference ->
            {
                ((SettingsBackgroundActivity)getActivity()).deletePhoto();
                return true;
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        m_serviceConnection = new XmppServiceConnection(this, null );

        // Reset first so a fresh start never carries an old URI; the bundle restores it only after
        // recreation.
        m_capturedImageUri = null;
        if (null != savedInstanceState && savedInstanceState.containsKey(KEY_CAPTURED_IMAGE_URI))
        {
            // Restore the captured image URI, stored as a string
            m_capturedImageUri = Uri.parse(savedInstanceState.getString(KEY_CAPTURED_IMAGE_URI));
        }

        setTitle(R.string.settings_chat_background);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        Log.v(LOG_TAG, "onResume");
        super.onResume();

        m_serviceConnection.bindService();
    }

    @Override
    protected void onPause()
    {
        Log.v(LOG_TAG, "onPause");
        super.onPause();

        m_serviceConnection.unbindService();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Keep the captured image URI, if any
        if (null != m_capturedImageUri)
        {
            // Saving the URI lets storeCapturedImage find the photo even if the system recreated
            // this activity while the camera was open.
            outState.putString(KEY_CAPTURED_IMAGE_URI, m_capturedImageUri.toString());
        }
    }

    private void openGallery()
    {
        Intent intent = new Intent(this, SettingsBackgroundGalleryActivity.class);
        openGalleryActivityResultLauncher.launch(intent);
    }

    private void pickPhoto()
    {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

        pickPhotoActivityResultLauncher.launch(intent);
    }

    /**
     * Asks the camera app to write a photo into a temp file. Without a camera feature it returns
     * silently. Two URIs are built for the same file: the file URI is kept for reading the photo
     * back and deleting it later, and the content URI is handed to the camera on Android N and
     * later, where passing file URIs to other apps is not allowed. The grant flags let the camera
     * write through that content URI.
     */
    private void takePhoto()
    {
        // Do we have a camera?
        PackageManager pm = getPackageManager();
        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA))
        {
            // No camera
            return;
        }

        m_capturedImageUri = StorageHelper.getExternalPublicFileUri(this, "Temp", CAPTURED_IMAGE_NAME);
        Uri providerUri = StorageHelper.getExternalPublicFileContentUri(this, "Temp", CAPTURED_IMAGE_NAME);

        // If either URI cannot be built, an error dialog is shown and the camera is not launched.
        if (null == m_capturedImageUri || null == providerUri)
        {
            MessageDialog.showError(this, R.string.message_ext_storage_error);
            return;
        }

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
        {
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, m_capturedImageUri);
        }
        else
        {
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, providerUri);
            takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        takePhotoActivityResultLauncher.launch(takePictureIntent);
    }

    /**
     * Shows the toast and finishes only if the wallpaper file existed and was deleted; otherwise
     * nothing visible happens.
     */
    private void deletePhoto()
    {
        File outFile = new File(getFilesDir(), WALLPAPER_FILE);

        if (outFile.exists() && outFile.delete())
        {
            Toast.makeText(this, R.string.settings_background_image_removed, Toast.LENGTH_SHORT).show();
            finish();
        }
    }


    /**
     * Reads the captured photo back from m_capturedImageUri: through MediaStore below Android P,
     * and through ImageDecoder from P on. Below P the bitmap is rotated by the angle BitmapHelper
     * reports. Then the temp file is deleted, the bitmap is scaled and saved as the wallpaper, and
     * true is returned only if that save succeeds.
     */
    private boolean storeCapturedImage()
    {
        if (null == m_capturedImageUri)
        {
            Log.e(LOG_TAG, "Failed to retrieve captured image.");
            return false;
        }

        // Load the captured bitmap image
        Bitmap bitmapUser = null;
        try
        {
            // Load the bitmap image on different devices
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
            {
                bitmapUser = MediaStore.Images.Media.getBitmap( getContentResolver(), m_capturedImageUri );
            }
            else
            {
                ImageDecoder.Source source = ImageDecoder.createSource(getContentResolver(), m_capturedImageUri );
                bitmapUser = ImageDecoder.decodeBitmap(source);
            }
        }
        catch (FileNotFoundException e)
        {
            Log.e(LOG_TAG, "Failed to retrieve captured image " + m_capturedImageUri.getPath() + ". Reason: %s", e);
            return false;
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, "Failed to retrieve captured image " + m_capturedImageUri.getPath() + ". Reason: %s", e);
            return false;
        }

        // Below Android P the image may need to be rotated
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
        {
            int angle = BitmapHelper.getRotationAngleOfImage(this, m_capturedImageUri);
            if (null != bitmapUser && 0 != angle)
            {
                bitmapUser = BitmapHelper.rotateBitmap(bitmapUser, angle);
            }

            if (null == bitmapUser)
            {
                Log.e(LOG_TAG, "Failed to rotate bitmap.");
                return false;
            }
        }

        // Delete the temporary image
        File tmpFile = null;
        // getPath yields the file-system path of the file URI. A failed delete is only logged and
        // does not stop the wallpaper from being saved.
        if (null != m_capturedImageUri.getPath()) { tmpFile = new File(m_capturedImageUri.getPath()); }

        if (null == tmpFile || !tmpFile.delete()) { Log.e(LOG_TAG, "Failed to delete temporary captured image file."); }

        // Resize the bitmap
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmapUser, 640, 810, false);

        // Now save the background JPEG file
        if (!StorageHelper.saveJPEGInternal(this, resizedBitmap, WALLPAPER_FILE) )
        {
            Log.e(LOG_TAG, "Failed to save JPEG file " + WALLPAPER_FILE + " to internal storage.");
            return false;
        }

        return true;
    }

    /**
     * Decodes the picked image through BitmapHelper and saves it unchanged, with no rotation or
     * resizing here, unlike the camera path.
     */
    private boolean storeChosenImage(Uri chosenImageUri)
    {
        Bitmap bitmap = BitmapHelper.decodeBitmapFromFile(this, chosenImageUri);
        if (null == bitmap)
        {
            Log.e(LOG_TAG, "Failed to decode chosen image file " + chosenImageUri.getPath() + ".");
            return false;
        }

        if (!StorageHelper.saveJPEGInternal(this, bitmap, WALLPAPER_FILE) )
        {
            Log.e(LOG_TAG, "Failed to save JPEG file " + WALLPAPER_FILE + " to internal storage.");
            return false;
        }

        return true;
    }
}
