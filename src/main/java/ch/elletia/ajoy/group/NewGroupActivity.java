/*
 * Lets the user enter a group name and optionally choose a group picture, then hands both to
 * GroupOccupantsActivity. The picture comes either from the camera app writing into a temp file,
 * or from a picked image that a background task re-saves into that same file before an external
 * cropper rewrites it. Both paths end with a bitmap in m_bmpGroup that is shown on the image
 * button. m_tempImageUri links each external launch to its result handler, so it is kept in the
 * saved instance state. On continue the bitmap is written to the temp file again, and that file is
 * deleted once the occupants screen returns; RESULT_OK from there also closes this screen.
 */
package ch.elletia.ajoy.group;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import ch.elletia.ajoy.R;
import ch.elletia.ajoy.common.MessageDialog;
import ch.elletia.ajoy.utilities.BitmapHelper;
import ch.elletia.ajoy.utilities.StorageHelper;
import ch.elletia.ajoy.xmpp.service.XmppServiceConnection;

import com.android.camera.CropImageIntentBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class NewGroupActivity extends AppCompatActivity
{
    private static final String LOG_TAG = NewGroupActivity.class.getSimpleName();

    // Request constants
    private static final int RC_TAKE_PHOTO = 0;
    /**
     * Both values double as item indexes in the dialog built by showGroupImageMenu: index 0 runs
     * takePhoto and index 1 runs pickPhoto.
     */
    private static final int RC_PICK_PHOTO = 1;

    /**
     * Side length in pixels of the square group picture, used both as the cropper output size and
     * as the thumbnail size for camera photos.
     */
    private static final int GRP_IMG_SIZE = 640;

    /**
     * One file name is shared by the camera output, the copy of a picked image, the cropper output
     * and the image passed on at continue, so each flow writes over whatever the previous one left
     * there.
     */
    private static final String TEMP_IMAGE_NAME = "GroupTemp.jpg";
    /**
     * Bundle key that keeps m_tempImageUri across recreation, because a camera or cropper result
     * can arrive in a new instance of this activity.
     */
    private static final String KEY_TEMP_IMAGE_URI = "KEY_TEMP_IMAGE_URI";

    /**
     * Bound in onResume and unbound in onPause, so the service is held only while this screen is
     * in the foreground.
     */
    private final XmppServiceConnection m_serviceConnection = new XmppServiceConnection(this, null);

    // UI controls

    private MenuItem m_menuItemContinue;
    private ImageButton m_buttonGroup;
    private EditText m_editName;

    /**
     * Currently chosen picture; it stays null until a camera or crop result decodes, and while it
     * is null continue passes no image path.
     */
    private Bitmap m_bmpGroup;
    /**
     * File URI of the temp image that the running external activity writes to or reads from;
     * takePhoto and pickPhoto set it and the result handlers read it.
     */
    private Uri m_tempImageUri;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        m_bmpGroup = null;

        super.onCreate(savedInstanceState);

        setTitle(R.string.new_group_title);
        setContentView(R.layout.activity_new_group);

        // The options menu is inflated only after onCreate, so the field stays null until
        // onCreateOptionsMenu and the TextWatcher has to check for null.
        m_menuItemContinue = null;
        m_buttonGroup = findViewById(R.id.imageButtonNewGroup);
        m_editName = findViewById(R.id.editTextNewGroupName);

        // Autofill is switched off for the group name field; the call is guarded because the
        // method exists only from API 26 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            m_editName.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);

        m_tempImageUri = null;
        // Restores the temp URI after recreation so that getCapturedImage, getCroppedImage and
        // CropImageTask still find the temp file.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_TEMP_IMAGE_URI))
            m_tempImageUri = Uri.parse(savedInstanceState.getString(KEY_TEMP_IMAGE_URI));

        // Enable buttons
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        m_buttonGroup.setOnClickListener(view -> showGroupImageMenu());

        m_editName.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Text restored or typed before the menu exists is handled later by
                // onCreateOptionsMenu, which reads the field length itself.
                if (m_menuItemContinue != null)
                    m_menuItemContinue.setVisible(s.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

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

    // Save last image URI for configuration changes (like rotate)

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Nothing is stored when no image flow has started, and onCreate then leaves the field
        // null.
        if (m_tempImageUri != null)
            outState.putString(KEY_TEMP_IMAGE_URI, m_tempImageUri.toString());
    }

    // Top menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.activity_new_group, menu);
        m_menuItemContinue = menu.findItem(R.id.menuNewGroupContinue);
        // Shown only while the name field holds at least one character, which a recreated screen
        // may already have restored; the TextWatcher updates it on every edit.
        m_menuItemContinue.setVisible(m_editName.length() > 0);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // The up arrow behaves exactly like the back key.
                onBackPressed();
                return true;

            case R.id.menuNewGroupContinue:
            {
                // Save image
                String sGroupImageName = null;
                // Without a picture the GroupImage extra is null; with one, a failure to resolve
                // or save the temp file makes the tap do nothing and the screen stays open.
                if (m_bmpGroup != null)
                {
                    // Save image as temp file and pass its path on
                    Uri fileUri = StorageHelper.getExternalPublicFileUri(this, "Temp", TEMP_IMAGE_NAME);
                    if (fileUri == null || fileUri.getPath() == null)
                        return true; 
                    File imgfile = new File(fileUri.getPath());
    
                    if (!StorageHelper.saveJPEGExternal(m_bmpGroup, imgfile, 100))
                        return true;
    
                    sGroupImageName = imgfile.getPath();                    
                }
                                
                Intent intent = new Intent(this, GroupOccupantsActivity.class);
                // GroupImage carries a plain file path, not a URI, and GroupName carries the typed
                // text, which the menu item's visibility guarantees is not empty.
                intent.putExtra("GroupImage", sGroupImageName);
                intent.putExtra("GroupName", m_editName.getText().toString());
                selectOccupantsActivityResultLauncher.launch(intent);
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Registered as a field initializer so it exists before the activity starts, as the Activity
     * Result API requires. The handler deletes the temp image whatever the outcome; only RESULT_OK
     * closes this screen, so after a cancel the bitmap is still in memory and the next continue
     * writes the file again.
     */
    private final ActivityResultLauncher<Intent> selectOccupantsActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result ->
            {
                // Delete the temp group image file
                Uri fileUri = StorageHelper.getExternalPublicFileUri(this, "Temp", TEMP_IMAGE_NAME);
                if (fileUri != null && fileUri.getPath() != null)
                {
                    File fileFrom = new File(fileUri.getPath());
                    if (fileFrom.exists())
                        fileFrom.delete();
                }

                if (result.getResultCode() == Activity.RESULT_OK)
                    finish();
            });

    // Picture handling

    private void showGroupImageMenu()
    {
        // Offer only the first two entries of the image menu
        String[] asMenuItems = getResources().getStringArray(R.array.edit_image_menu);

        // The edit_image_menu array must hold at least two entries, otherwise the copy throws
        // ArrayIndexOutOfBoundsException.
        String[] sMenuItems = new String[2];
        System.arraycopy(asMenuItems, 0, sMenuItems, 0, 2);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.group_image)
                .setItems(sMenuItems, (dialog, which) ->
                {
                    // which is the tapped item's position; any other value falls through and does
                    // nothing.
                    switch (which)
                    {
                        case RC_TAKE_PHOTO:
                            takePhoto();
                            break;

                        case RC_PICK_PHOTO:
                            pickPhoto();
                            break;
                    }
                });
        builder.create().show();
    }

    private void takePhoto()
    {
        // On devices without a camera the menu entry silently does nothing.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
            return;

        // Get temp file URIs that the camera can write to, for use in the activity result later
        m_tempImageUri = StorageHelper.getExternalPublicFileUri(this, "Temp", TEMP_IMAGE_NAME);
        // Content URI for the same temp file, needed for handing it to the camera app on newer
        // platforms.
        Uri tempImageContentUri = StorageHelper.getExternalPublicFileContentUri(this, "Temp", TEMP_IMAGE_NAME);

        if (m_tempImageUri == null || tempImageContentUri == null)
        {
            MessageDialog.showError(this,  R.string.message_ext_storage_error);
            return;
        }

        // Start external camera app
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Before Android N the file URI is passed directly. From N on, exposing a file URI to
        // another app throws FileUriExposedException, so the content URI is passed along with read
        // and write grants.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, m_tempImageUri);
        else
        {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, tempImageContentUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        takePhotoActivityResultLauncher.launch(intent);
    }

    private final ActivityResultLauncher<Intent> takePhotoActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result ->
            {
                // The camera writes to EXTRA_OUTPUT, so the result intent is not read and the
                // bitmap is decoded from the temp file instead.
                if (result.getResultCode() == Activity.RESULT_OK)
                {
                    Bitmap imgBitmap = getCapturedImage();
                    if (imgBitmap != null)
                    {
                        // Replace current image
                        m_bmpGroup = imgBitmap;
                        m_buttonGroup.setImageBitmap(imgBitmap);
                    }
                }
            });

    private void pickPhoto()
    {
        // Get temp file URI that the image cropper can write to, for use in the activity result later
        m_tempImageUri = StorageHelper.getExternalPublicFileUri(this, "Temp", TEMP_IMAGE_NAME);
        if (m_tempImageUri == null)
        {
            MessageDialog.showError(this,  R.string.message_ext_storage_error);
            return;
        }

        // Open 'Pick image from' selector
        Intent imagePickIntent = new Intent(Intent.ACTION_GET_CONTENT);
        imagePickIntent.setType("image/*");
        // Asks the chooser to offer only content that is already on the device.
        imagePickIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

        pickPhotoActivityResultLauncher.launch(imagePickIntent);
    }

    private final ActivityResultLauncher<Intent> pickPhotoActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result ->
            {
                if (result.getResultCode() == Activity.RESULT_OK)
                {
                    // On RESULT_OK the returned intent's data is the content URI of the picked
                    // image.
                    Uri imgUri = result.getData().getData();
                    if (imgUri != null)
                        new CropImageTask(NewGroupActivity.this, imgUri).execute();
                }
            });

    /**
     * Copies the picked image into the temp file off the main thread behind a progress dialog,
     * then launches the cropper on the main thread to read and overwrite that file. The activity
     * is held weakly so the task does not keep a closed screen alive, and each step is skipped
     * once it is gone.
     */
    private static final class CropImageTask extends AsyncTask<Void, Void, Void>
    {
        private ProgressDialog m_dialog;
        private final Uri m_uri;
        private final WeakReference<NewGroupActivity> m_refActivity;

        CropImageTask(NewGroupActivity activity, Uri imageUri)
        {
            super();
            m_uri = imageUri;
            m_refActivity = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute()
        {
            if (m_refActivity.get() != null)
            {
                m_dialog = new ProgressDialog(m_refActivity.get());
                m_dialog.setMessage(m_refActivity.get().getString(R.string.wait));
                m_dialog.setIndeterminate(true);
                // The dialog cannot be cancelled, so the user cannot interact with the screen
                // until the cropper has been launched.
                m_dialog.setCancelable(false);
                m_dialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... args)
        {
            // Extract bitmap from the image content URI, and save it as file
            // so the cropper can load it in the next step from the temp URI
            if (m_refActivity.get() != null)
                m_refActivity.get().storeTempImage(m_uri);

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // Start cropper with the temp file stored in the previous step
            if (m_refActivity.get() != null)
            {
                m_dialog.dismiss();

                Uri uri = m_refActivity.get().m_tempImageUri;

                // The cropper gets the temp URI both as output and, on the next line, as source,
                // so the cropped 640x640 result replaces the copy made in doInBackground.
                CropImageIntentBuilder cropImage = new CropImageIntentBuilder(GRP_IMG_SIZE, GRP_IMG_SIZE, uri);
                cropImage.setOutlineColor(0xFF03A9F4);
                cropImage.setSourceImage(uri);

                // Launching through the activity's launcher delivers the crop result to
                // cropPhotoActivityResultLauncher.
                m_refActivity.get().cropPhotoActivityResultLauncher.launch(cropImage.getIntent(m_refActivity.get()));
            }
        }
    }

    /**
     * Runs on CropImageTask's background thread: it decodes the image behind the picked content
     * URI and writes it as a quality-100 JPEG to m_tempImageUri. Failures are only logged, and the
     * cropper is still started afterwards.
     */
    private void storeTempImage(Uri mediaStoreImageUri)
    {
        Bitmap bmpTemp = BitmapHelper.decodeBitmapFromFile(this, mediaStoreImageUri);
        if (bmpTemp == null)
        {
            Log.e(LOG_TAG, "Failed to decode temp image file " + mediaStoreImageUri.getPath() + ".");
            return;
        }

        if (m_tempImageUri.getPath() == null)
        {
            Log.e(LOG_TAG, "Failed to save temp image file " + mediaStoreImageUri.getPath() + ".");
            return;
        }

        File imgfile = new File(m_tempImageUri.getPath());
        if (!StorageHelper.saveJPEGExternal(bmpTemp, imgfile, 100))
            Log.e(LOG_TAG, "Failed to save temp image file " + m_tempImageUri.getPath() + ".");
    }

    private final ActivityResultLauncher<Intent> cropPhotoActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result ->
            {
                // The cropper wrote its output to the temp file, so the result intent is not
                // needed.
                if (result.getResultCode() == Activity.RESULT_OK)
                {
                    Bitmap imgBitmap = getCroppedImage();
                    if (imgBitmap != null)
                    {
                        m_bmpGroup = imgBitmap;
                        m_buttonGroup.setImageBitmap(imgBitmap);
                    }
                }
            });

    /**
     * Decodes the photo the camera wrote to m_tempImageUri, rotates it on platforms before P,
     * deletes the temp file and returns a 640x640 thumbnail. It returns null when the URI has no
     * path or decoding throws, and it expects m_tempImageUri to be set by takePhoto or restored in
     * onCreate.
     */
    private Bitmap getCapturedImage()
    {
        // Get the path of the temp file the camera wrote to
        String tempFilePath = m_tempImageUri.getPath();
        if (tempFilePath == null)
        {
            Log.e(LOG_TAG, "Failed to retrieve captured image");
            return null;
        }

        Bitmap imgBitmap;
        try
        {
            // Below P the MediaStore helper is used; from P on ImageDecoder reads the same URI.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
                imgBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), m_tempImageUri);
            else
                imgBitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(getContentResolver(), m_tempImageUri));
        }
        catch (FileNotFoundException e)
        {
            Log.e(LOG_TAG, "Failed to retrieve captured image " + tempFilePath + ". Reason: %s", e);
            return null;
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, "Failed to retrieve captured image " + tempFilePath + ". Reason: %s", e);
            return null;
        }

        File imgfile = new File(tempFilePath);

        // Turn pictures that comes in portrait mode into the right orientation again
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
        {
            int iRotation = BitmapHelper.getRotationAngleOfImage(this, m_tempImageUri);
            if (imgBitmap != null && iRotation != 0)
                imgBitmap = BitmapHelper.rotateBitmap(imgBitmap, iRotation);
        }

        // The temp file is not needed anymore, remove it after extracting the bitmap
        if (!imgfile.delete())
            Log.e(LOG_TAG, "Failed to delete temporary file " + tempFilePath + ".");

        // extractThumbnail scales and centre-crops to a square; for example, a 4000x3000 photo
        // keeps its central 3000x3000 area, which is scaled down to 640x640.
        return ThumbnailUtils.extractThumbnail(imgBitmap, GRP_IMG_SIZE, GRP_IMG_SIZE);  // avoid huge memory consumption later
    }

    /**
     * Decodes the cropper output from the temp file and deletes that file. It returns null when no
     * temp URI is set or decoding fails, while a failed delete is only logged and the bitmap is
     * still returned.
     */
    private Bitmap getCroppedImage()
    {
        if (m_tempImageUri == null)
        {
            Log.e(LOG_TAG, "Failed to decode cropped image file");
            return null;
        }

        Bitmap bmpCroppedImage = BitmapHelper.decodeBitmapFromFile(this, m_tempImageUri);
        if (bmpCroppedImage == null)
        {
            Log.e(LOG_TAG, "Failed to decode cropped image file " + m_tempImageUri.getPath() + ".");
            return null;
        }

        // Done with temp content, delete temp file
        File file = null;
        if (m_tempImageUri.getPath() != null)
            file = new File(m_tempImageUri.getPath());

        if (file == null || !file.delete())
            Log.e(LOG_TAG, "Failed to delete temporary file " + m_tempImageUri.getPath() + ".");

        return bmpCroppedImage;
    }

}
