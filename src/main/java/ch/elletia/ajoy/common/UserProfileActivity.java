/*
 * Lets the user set a nickname and a profile picture. The picture can come from the camera, from a
 * picked image that is then cropped, or from the default drawable. Menu choices launch other
 * activities through result launchers, and all picture flows share one scratch file whose URI is
 * kept in m_tempImageUri. Camera results are decoded, rotated if needed and scaled to a thumbnail.
 * Picked images are first copied into the scratch file by a background task, then cropped into
 * that same file. The protected helpers validate and store the name in shared preferences and
 * write or delete User.jpg in internal storage.
 */
package ch.elletia.ajoy.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import ch.elletia.ajoy.R;
import ch.elletia.ajoy.utilities.BitmapHelper;
import ch.elletia.ajoy.utilities.StorageHelper;
import ch.elletia.ajoy.xmpp.service.XmppServiceConnection;

import com.android.camera.CropImageIntentBuilder;
import com.makeramen.roundedimageview.RoundedDrawable;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class UserProfileActivity extends AppCompatActivity
{
    private static final String LOG_TAG = UserProfileActivity.class.getSimpleName();

    /**
     * These values match the item positions in the edit_image_menu array, because
     * showProfileImageMenu switches on the clicked position.
     */
    private static final int PMI_TAKE_PHOTO = 0;
    private static final int PMI_PICK_PHOTO = 1;
    private static final int PMI_REMOVE_PHOTO = 2;

    /**
     * Bundle key that carries m_tempImageUri across activity recreation.
     */
    private static final String KEY_TEMP_IMAGE_URI = "KEY_TEMP_IMAGE_URI";
    private static final String TEMP_IMAGE_NAME = "UserTemp.jpg";
    /**
     * Used both as the crop output size and as the thumbnail size for camera photos, giving a
     * square 200x200 picture.
     */
    private static final int PROFILE_PICTURE_SIZE = 200; // width and height in pixels

    /**
     * Bound in onResume and unbound in onPause, so it is bound only while the activity is in the
     * foreground.
     */
    protected final XmppServiceConnection m_serviceConnection = new XmppServiceConnection(this, null);

    /**
     * onCreate and later methods use these views without null checks, so they must be set before
     * the body of onCreate runs.
     */
    protected RoundedImageView m_imageUser = null;
    protected ImageView m_imageEdit = null;
    protected EditText m_editName = null;
    protected Button m_buttonSave = null;
    protected ProgressBar m_progressBar = null;
    /**
     * True only after a real bitmap was shown from User.jpg, the camera or the cropper;
     * removePhoto sets it back to false.
     */
    private boolean m_hasImage;
    /**
     * Scratch file location set by takePhoto and pickPhoto and read by the result handlers and
     * CropImageTask; both flows use the same Temp/UserTemp.jpg path.
     */
    private Uri m_tempImageUri;

    /**
     * The launchers are field initializers so they are registered while the activity is
     * constructed, before it starts, as the Activity Result API requires. A cancelled pick does
     * nothing.
     */
    private final ActivityResultLauncher<Intent> pickPhotoActivityResultLauncher =
     registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
      result -> {
        if(result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            Uri uri = data.getData();
            if(uri != null) {
                // The picked content is copied to the scratch file off the main thread, and the
                // cropper is launched only after that copy.
                CropImageTask task = new CropImageTask(this, uri);
                task.execute();
            }
        }
      });

    /**
     * The cropper writes its output back to m_tempImageUri, so getCroppedImage reads the result
     * from there rather than from the result intent.
     */
    private final ActivityResultLauncher<Intent> cropPhotoActivityResultLauncher =
     registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
      result -> {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Bitmap bitmap = getCroppedImage();
            if (bitmap != null) {
                m_imageUser.setImageBitmap(bitmap);
                m_hasImage = true;
            }
        }
      });

    /**
     * The camera writes the full image to the EXTRA_OUTPUT location, so the result intent itself
     * is not read.
     */
    private final ActivityResultLauncher<Intent> takePhotoActivityResultLauncher =
     registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
      result -> {
        if(result.getResultCode() == Activity.RESULT_OK) {
            Bitmap bitmap = getCapturedImage();
            if (bitmap != null) {
                m_imageUser.setImageBitmap(bitmap);
                m_hasImage = true;
            }
        }
      });

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        m_tempImageUri = null;
        // Restores the scratch path so that a result arriving after the activity was recreated,
        // while the camera or cropper was in front, still finds its file.
        if( savedInstanceState != null ) {
            if( savedInstanceState.containsKey(KEY_TEMP_IMAGE_URI) ) {
                m_tempImageUri = Uri.parse(savedInstanceState.getString(KEY_TEMP_IMAGE_URI));
            }
        }

        m_imageUser.setOnClickListener(v -> showProfileImageMenu());
        m_imageEdit.setOnClickListener(v -> showProfileImageMenu());

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // An empty string is shown when no nickname was stored yet.
        String chatUserName = sharedPreferences.getString("nickname", "");
        m_editName.setText(chatUserName);

        // Load an existing image (User.jpg) from internal memory.
        m_hasImage = false;
        // If decoding fails, decodeFile gives null, which leaves the layout's default image and
        // m_hasImage false.
        final File userFile = new File(this.getFilesDir(), "User.jpg");
        if(userFile.exists())  {
            Bitmap userBitmap = BitmapFactory.decodeFile(userFile.getPath());
            if(userBitmap != null) {
                m_imageUser.setImageBitmap(userBitmap);
                m_hasImage = true;
            }
        }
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

        // store state of last taken photo in current activity
        if(null != m_tempImageUri) {
            outState.putString(KEY_TEMP_IMAGE_URI, m_tempImageUri.toString());
        }
    }

    protected boolean hasImage()
    {
        return m_hasImage;
    }

    protected boolean storeName()
    {
        String name = m_editName.getText().toString();
        // Names under 3 characters, such as "Al", show an error dialog and store nothing. The
        // length counts UTF-16 chars.
        if(name.length() < 3) {
            MessageDialog.showError(this, R.string.user_profile_name_invalid);
            return false;
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor prefEditor = sharedPreferences.edit();
        prefEditor.putString("nickname", name);
        // apply() writes asynchronously, so true is returned before the value reaches disk.
        prefEditor.apply();
        return true;
    }

    protected void deletePhoto()
    {
        final File file = new File(this.getFilesDir(), "User.jpg");
        if(file.exists()) {
            // The result of delete is ignored.
            file.delete();
        }
    }

    protected void storePhoto()
    {
        // Saves whatever bitmap is shown, including the default one after removePhoto, so hasImage
        // tells whether it is a user picture. The cast throws if the drawable is not a
        // RoundedDrawable.
        boolean bSuccess = StorageHelper.saveJPEGInternal(this,
         ((RoundedDrawable)m_imageUser.getDrawable()).getSourceBitmap(), "User.jpg");

        if( !bSuccess ) {
            Log.e(LOG_TAG, "Failed to save JPEG file User.jpg to internal storage.");
        }
    }

    /**
     * Passing true disables every input and shows the progress bar, and false does the reverse.
     * INVISIBLE keeps the bar's layout space.
     */
    protected void updateControlStatus(final boolean i_bDisabledAccess)
    {
        m_imageUser.setEnabled(!i_bDisabledAccess);
        m_imageEdit.setEnabled(!i_bDisabledAccess);
        m_editName.setEnabled(!i_bDisabledAccess);
        m_buttonSave.setEnabled(!i_bDisabledAccess);
        m_progressBar.setVisibility(i_bDisabledAccess ? View.VISIBLE : View.INVISIBLE);
    }

    private void showProfileImageMenu()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.user_profile_image_menu_title)
         .setItems(R.array.edit_image_menu, (dialog, which) -> {
            // Any position other than the three constants is ignored.
            switch (which) {
                case PMI_TAKE_PHOTO:
                    takePhoto();
                    break;
                case PMI_PICK_PHOTO:
                    pickPhoto();
                    break;
                case PMI_REMOVE_PHOTO:
                    removePhoto();
                    break;
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void takePhoto()
    {
        // check if device has a camera
        if(!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // no camera on this device
            return;
        }

        // on SDK < API 24 the file uri can be used to start camera intent
        m_tempImageUri = StorageHelper.getExternalPublicFileUri(this, "Temp", TEMP_IMAGE_NAME);
        // on SDK >= API 24 the file uri cannot be used to start the camera intent
        // (android.os.FileUriExposedException). Therefore, we retrieve a content uri.
        Uri contentUri = StorageHelper.getExternalPublicFileContentUri(this, "Temp", TEMP_IMAGE_NAME);
        // Both URIs are needed because the version check below picks one of them, so a null for
        // either aborts with an error.
        if(m_tempImageUri == null || contentUri == null )
        {
            MessageDialog.showError(this, R.string.message_ext_storage_error);
            return;
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, m_tempImageUri);
        }
        else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
            // The grant flags let the camera app write into the content URI it receives.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        takePhotoActivityResultLauncher.launch(intent);
    }

    private void pickPhoto()
    {
        // Only the file URI is needed here, because this app writes the scratch file itself and
        // the cropper reads it through this URI.
        m_tempImageUri = StorageHelper.getExternalPublicFileUri(this, "Temp", TEMP_IMAGE_NAME);
        if(m_tempImageUri == null) {
            MessageDialog.showError(this, R.string.message_ext_storage_error);
            return;
        }

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // Limits the picker to content already on the device.
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        pickPhotoActivityResultLauncher.launch(intent);
    }

    private void removePhoto()
    {
        Bitmap btmDefaultImage = BitmapFactory.decodeResource(getResources(), R.drawable.user);
        m_imageUser.setImageBitmap(btmDefaultImage);
        // Resetting the flag marks the placeholder as not a user picture.
        m_hasImage = false;
    }

    private Bitmap getCapturedImage()
    {
        // With MediaStore.ACTION_IMAGE_CAPTURE, the full-sized image is written to external
        // storage to the path provided in m_tempImageUri.

        Bitmap bitmap = null;
        // The scratch file is addressed by the path of the file URI, and a null path aborts before
        // any decoding.
        String imagePath = m_tempImageUri.getPath();
        if(imagePath == null) {
            Log.e(LOG_TAG, "Failed to retrieve captured image.");
            return null;
        }

        try {
            // Below API 28 the MediaStore getBitmap call decodes the image, and from API 28
            // ImageDecoder does.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), m_tempImageUri);
            } else {
                ImageDecoder.Source source = ImageDecoder.createSource(this.getContentResolver(), m_tempImageUri);
                bitmap = ImageDecoder.decodeBitmap(source);
            }
        }
        catch (FileNotFoundException e) {
            Log.e(LOG_TAG, "Failed to retrieve captured image " + imagePath + ". Reason: %s", e);
            return null;
        }
        catch (IOException e) {
            Log.e(LOG_TAG, "Failed to retrieve captured image " + imagePath + ". Reason: %s", e);
            return null;
        }

        // The EXIF-based rotation from BitmapHelper is applied only on the pre-API 28 path, and
        // only when the angle is non-zero.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            int angle = BitmapHelper.getRotationAngleOfImage(this, m_tempImageUri);
            if (bitmap != null && angle != 0) {
                bitmap = BitmapHelper.rotateBitmap(bitmap, angle);
            }
        }

        // delete the captured file again
        File file = new File(imagePath);
        // The scratch file is deleted even when decoding gave null, and a failed delete is only
        // logged.
        if(!file.delete()) {
            Log.e(LOG_TAG, "Failed to delete temporary file " + imagePath + ".");
        }

        // extractThumbnail scales the smaller side to 200 and centre-crops the other side. For
        // example, a 4000x3000 photo becomes about 267x200, then the middle 200x200.
        return ThumbnailUtils.extractThumbnail(bitmap, PROFILE_PICTURE_SIZE, PROFILE_PICTURE_SIZE);
    }

    /**
     * Runs on the CropImageTask worker thread. It decodes the picked image and re-encodes it as a
     * quality-100 JPEG at the scratch path, so the cropper gets a local file. Failures are only
     * logged, and the crop is still launched.
     */
    private void storeTempImage( Uri i_uri )
    {
        Bitmap bitmap = BitmapHelper.decodeBitmapFromFile(this, i_uri);
        if( bitmap == null ) {
            Log.e(LOG_TAG, "Failed to decode temp image file " + i_uri.getPath() + ".");
            return;
        }
        if(m_tempImageUri.getPath() == null) {
            Log.e(LOG_TAG, "Failed to save temp image file " + i_uri.getPath() + ".");
            return;
        }

        if(!StorageHelper.saveJPEGExternal(bitmap, new File( m_tempImageUri.getPath()), 100 )) {
            Log.e(LOG_TAG, "Failed to save temp image file " + i_uri.getPath() + ".");
        }
    }

    private Bitmap getCroppedImage()
    {
        // A null decode is logged but does not stop the scratch file from being deleted, and the
        // caller then leaves the current image unchanged.
        Bitmap bitmap = BitmapHelper.decodeBitmapFromFile(this, m_tempImageUri);
        if(bitmap == null) {
            Log.e(LOG_TAG, "Failed to decode cropped image file " + m_tempImageUri.getPath() + ".");
        }

        // delete the temp file again
        File file = null;
        if(m_tempImageUri.getPath() != null) {
            file = new File(m_tempImageUri.getPath());
        }
        // file stays null when the URI has no path, and that case is logged the same way as a
        // failed delete.
        if(file == null || !file.delete()) {
            Log.e(LOG_TAG, "Failed to delete temporary file " + m_tempImageUri.getPath() + ".");
        }

        return bitmap;
    }

    /**
     * Holds the activity only weakly so the task does not keep it alive. Each step rechecks the
     * reference and skips its work if the activity is gone.
     */
    private static final class CropImageTask extends AsyncTask<Void,Void,Void>
    {
        private ProgressDialog m_dialog;
        private final WeakReference<UserProfileActivity> m_refActivity;
        private final Uri m_uri;

        CropImageTask(final UserProfileActivity activity, final Uri uri)
        {
            m_refActivity = new WeakReference<>(activity);
            m_uri = uri;
        }

        @Override
        protected void onPreExecute()
        {
            // A modal, non-cancelable progress dialog blocks input while the copy runs.
            if( m_refActivity.get() != null ) {
                m_dialog = new ProgressDialog(m_refActivity.get());
                m_dialog.setMessage(m_refActivity.get().getString(R.string.wait));
                m_dialog.setIndeterminate(true);
                m_dialog.setCancelable(false);
                m_dialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            if( m_refActivity.get() != null ) {
                // This runs on a background thread, so storeTempImage must not touch views.
                m_refActivity.get().storeTempImage( m_uri );
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            if( m_dialog != null ) {
                m_dialog.dismiss();
            }

            if( m_refActivity.get() != null ) {
                // Source and output are the same URI, so the cropper overwrites the copy with the
                // 200x200 result that the crop launcher's handler then reads.
                CropImageIntentBuilder cropImageIntentBuilder = new CropImageIntentBuilder(
                 PROFILE_PICTURE_SIZE, PROFILE_PICTURE_SIZE, m_refActivity.get().m_tempImageUri);
                cropImageIntentBuilder.setOutlineColor(0xFF03A9F4);
                cropImageIntentBuilder.setSourceImage(m_refActivity.get().m_tempImageUri);
                m_refActivity.get().cropPhotoActivityResultLauncher.launch(cropImageIntentBuilder.getIntent(m_refActivity.get()));
            }
        }
    }
}
