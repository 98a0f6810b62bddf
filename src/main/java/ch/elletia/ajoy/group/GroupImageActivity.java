package ch.elletia.ajoy.group;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ch.elletia.ajoy.R;
import ch.elletia.ajoy.SendTaskFragment;
import ch.elletia.ajoy.common.MessageDialog;
import ch.elletia.ajoy.msgdata.MsgData;
import ch.elletia.ajoy.msgdata.MsgDataEvent;
import ch.elletia.ajoy.storage.DbGroup;
import ch.elletia.ajoy.storage.DbMessage;
import ch.elletia.ajoy.storage.DbStorage;
import ch.elletia.ajoy.utilities.BitmapHelper;
import ch.elletia.ajoy.utilities.SoundHelper;
import ch.elletia.ajoy.utilities.StorageHelper;
import ch.elletia.ajoy.xmpp.service.XmppService;
import ch.elletia.ajoy.xmpp.service.XmppServiceConnection;

import com.android.camera.CropImageIntentBuilder;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Activity for Showing or Editing the Group Image
 */
public class GroupImageActivity extends AppCompatActivity implements XmppServiceConnection.Interface,
        SendTaskFragment.SendTaskCallbacks
{
    private static final String LOG_TAG = GroupImageActivity.class.getSimpleName();

    /**
     * Name of the Intent Parameter for the Chat ID
     */
    public static final String PARAM_CHAT_ID = "ChatId";

    /**
     * Name of the Intent Parameter for the Group ID
     */
    public static final String PARAM_GROUP_ID = "GroupId";

    private static final String TAG_SEND_TASK_FRAGMENT = "send_task_fragment";

    private static final String TEMP_IMAGE_NAME = "GroupTemp.jpg";

    private static final String KEY_FULL_SCREEN = "FullScreen";
    private static final String KEY_BUSY = "Busy";

    // XMPP Service connection
    private XmppServiceConnection m_serviceConnection;

    // sound played when the message has been sent
    private SoundHelper m_soundSent;

    // is full screen mode active?
    private boolean m_isModeFullScreen;

    // is in busy state?
    private boolean m_isBusy;

    // current chat id
    private long m_chatId;

    // current group id
    private long m_groupId;

    // image view
    private SubsamplingScaleImageView m_imgView;

    // menu item for edit button
    private MenuItem m_menuItemEdit;

    // positions in the image menu (R.array.edit_image_menu)

    private static final int RC_TAKE_PHOTO = 0;
    private static final int RC_PICK_PHOTO = 1;
    private static final int RC_REMOVE_PHOTO = 2;

    // file for temp image (shared between apps)
    private Uri m_tempImageUri;

    /**
     * Desired size of group picture
     */
    public static final int GROUP_PICTURE_SIZE = 640;

    // pending message to be send when connection with the XMPP service has been established
    private MsgData m_pendingMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // load XMPP connection
        m_serviceConnection = new XmppServiceConnection(this, this);

        // load sound
        m_soundSent = new SoundHelper(this, R.raw.sound_message_sent);

        // set state
        m_isModeFullScreen = false;
        m_isBusy = false;
        m_chatId = -1;
        m_groupId = -1;
        m_imgView = null;
        m_menuItemEdit = null;
        m_tempImageUri = StorageHelper.getExternalPublicFileUri(this, "Temp",
                TEMP_IMAGE_NAME);
        m_pendingMessage = null;

        // load state
        m_chatId = getIntent().getLongExtra(PARAM_CHAT_ID, -1);
        m_groupId = getIntent().getLongExtra(PARAM_GROUP_ID, -1);

        if (savedInstanceState != null)
        {
            // Only the flags are restored here; the progress bar visibility is not set from
            // m_isBusy.
            m_isModeFullScreen = savedInstanceState.getBoolean(KEY_FULL_SCREEN);
            m_isBusy = savedInstanceState.getBoolean(KEY_BUSY);
        }

        // overlay the action bar on top of the content
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        // enable full screen mode
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // create (resource-less) task fragment
        FragmentManager fm = getSupportFragmentManager();
        // After a configuration change the fragment manager restores the existing fragment, so a
        // second one is added only when none is found.
        SendTaskFragment taskFragment = (SendTaskFragment) fm.
                findFragmentByTag(TAG_SEND_TASK_FRAGMENT);

        if (taskFragment == null)
        {
            taskFragment = new SendTaskFragment();
            fm.beginTransaction().add(taskFragment, TAG_SEND_TASK_FRAGMENT).commit();
        }

        // load graphical layout (may use action bar)
        this.setContentView(R.layout.activity_group_image);

        // configure action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getResources().getString(R.string.group_image));

        // set click listener for image
        m_imgView = findViewById(R.id.imageViewGroupImage);
        // Pictures are shown rotated according to their EXIF orientation rather than their raw
        // pixel order.
        m_imgView.setOrientation(SubsamplingScaleImageView.ORIENTATION_USE_EXIF);
        m_imgView.setOnClickListener(v ->
        {
            // Tapping the image toggles between showing and hiding the action bar.
            m_isModeFullScreen = !m_isModeFullScreen;
            applyScreenMode();
        });

        // update image
        updateImageControl();

        // update screen mode
        applyScreenMode();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // create option items
        getMenuInflater().inflate(R.menu.activity_group_image, menu);

        m_menuItemEdit = menu.findItem(R.id.menuGroupImageEdit);

        // update menu item status
        updateMenuItem();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == android.R.id.home)
        {
            onBackPressed();
            return true;
        } else if (id == R.id.menuGroupImageEdit)
        {
            showGroupImageMenu();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // save state
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_FULL_SCREEN, m_isModeFullScreen);
        outState.putBoolean(KEY_BUSY, m_isBusy);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // release sound
        m_soundSent.release();
        m_soundSent = null;
    }

    @Override
    protected void onResume()
    {
        Log.v(LOG_TAG, "onResume");
        super.onResume();

        // register XMPP connection
        m_serviceConnection.bindService();

        // register to get notified about connection changes
        IntentFilter filter = new IntentFilter("ConnectionChanged");
        // Registered in onResume and unregistered in onPause, so the menu is only updated while
        // the activity is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(m_ConnectionReceiver, filter);
    }

    @Override
    protected void onPause()
    {
        Log.v(LOG_TAG, "onPause");

        // unregister to get notified about connection changes
        LocalBroadcastManager.getInstance(this).unregisterReceiver(m_ConnectionReceiver);

        super.onPause();

        // release XMPP connection
        m_serviceConnection.unbindService();
    }

    //
    // Service Binding
    //

    @Override
    public void onBindingChanged(boolean isBound)
    {
        // update menu item status
        updateMenuItem();

        // if the XMPP connection has been established, send any pending message
        if (isBound && m_pendingMessage != null)
            sendMessage(m_pendingMessage);
    }

    //
    // Abstract Methods (SendTaskFragment.SendTaskCallbacks)
    //

    @Override
    public void onMessageSent(XmppService.SendResult result, DbMessage dbMessage,
                              MsgData msgData)
    {
        // On success the stored group image is changed to match what was sent; on failure only the
        // preview and busy state are reset.
        if (result == XmppService.SendResult.SUCCESS)
        {
            // play sound
            m_soundSent.play();

            // update Database
            DbStorage storage = new DbStorage(this);
            // With no matching group row, no file or database change is made, but the activity
            // still finishes with RESULT_OK.
            DbGroup dbGroup = storage.getGroup(m_groupId);

            if (dbGroup != null)
            {
                // calculate new or existing image name
                String imageName = dbGroup.getKey() + ".jpg";

                // An out-of-band message carries the new image, so the temp file is copied as
                // "<group key>.jpg" (key "g42" gives "g42.jpg"). Otherwise the event is a removal
                // and that same file is deleted.
                if (msgData.isOutOfBandMessage())
                {
                    // store group image in the group folder; the row names it only once it is
                    // there
                    if (copyImageToGroupFolder(m_tempImageUri.getPath(), imageName))
                        dbGroup.setImage(imageName);

                } else
                {
                    // remove stored image file
                    removeImageFromGroupFolder(imageName);

                    // clear image name in db
                    dbGroup.setImage(null);
                }

                storage.updateGroup(dbGroup);
            }

            // dismiss activity
            setResult(Activity.RESULT_OK, new Intent());
            // finish() does not return early, so the temp file cleanup below still runs on the
            // success path.
            finish();

        } else
        {
            // failure notification
            MessageDialog.showError(this, R.string.operation_failed_error);

            // Replaces the unsent preview with the stored or default image again.
            updateImageControl();
            showBusyStatus(false);
        }

        // The temp image is deleted whether or not sending succeeded, so the next edit starts
        // without a stale file.
        if (m_tempImageUri.getPath() != null)
        {
            File tmpFile = new File(m_tempImageUri.getPath());
            if (tmpFile.exists())
                tmpFile.delete();
        }
    }

    //
    // Connection Status Receiver
    //

    private final BroadcastReceiver m_ConnectionReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            updateMenuItem();
        }
    };

    private void applyScreenMode()
    {
        if (m_isModeFullScreen)
            getSupportActionBar().hide();
        else
            getSupportActionBar().show();
    }

    /**
     * Loads the stored group image (or the default image) into the image control
     */
    private void updateImageControl()
    {
        // update the image
        ImageSource imgSrc = null;

        DbStorage dbStorage = new DbStorage(this);
        DbGroup dbGroup = dbStorage.getGroup(m_groupId);

        if (dbGroup != null)
        {
            // open file and load as URI (lower memory footprint)
            File groupFile = StorageHelper.getGroupFile(this, dbGroup.getImage());
            // getGroupFile may return null, for example when the group has no image name stored.
            if (groupFile != null && groupFile.exists())
            {
                try
                {
                    imgSrc = ImageSource.uri(groupFile.getPath());
                } catch (Exception exception)
                {
                    // fall back to the default image
                }
            }
        }

        // Used when there is no group, no stored image, or the URI cannot be created.
        if (imgSrc == null)
            imgSrc = ImageSource.resource(R.drawable.group_default);

        m_imgView.setImage(imgSrc);
    }

    private void updateMenuItem()
    {
        // The menu is created after onCreate, so the service or receiver may call this before the
        // item exists.
        if (m_menuItemEdit != null)
        {
            // enable actions only for connected and not busy sessions
            m_menuItemEdit.setVisible(m_serviceConnection.isConnected() && !m_isBusy);
        }
    }

    private void showBusyStatus(boolean isBusy)
    {
        ProgressBar progressBar = findViewById(R.id.progressBarGroupImage);
        progressBar.setVisibility(isBusy ? View.VISIBLE : View.GONE);
        // Must be set before updateMenuItem, which reads it to hide the edit action while busy.
        m_isBusy = isBusy;

        updateMenuItem();
    }

    //
    // Menu Management
    //

    /**
     * Shows Photo Editing Menu
     */
    private void showGroupImageMenu()
    {
        // show dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.group_image).
                setItems(R.array.edit_image_menu, (dialog, which) ->
                {
                    // These indices follow the order of the entries in R.array.edit_image_menu;
                    // reordering that array changes which action each entry starts.
                    switch (which)
                    {
                        case RC_TAKE_PHOTO:
                            // Take Photo
                            takePhoto();
                            break;
                        case RC_PICK_PHOTO:
                            // Pick Photo
                            pickPhoto();
                            break;
                        case RC_REMOVE_PHOTO:
                            // Remove Photo
                            removePhoto();
                            break;

                        default:
                            break;
                    }
                });
        builder.create().show();
    }

    //
    // Activity Returns
    //

    private final ActivityResultLauncher<Intent> takePhotoActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    // retrieve captured image from external storage (saves memory)
                    ImageSource imgSrc = storeCapturedImage();
                    if (imgSrc != null) {
                        m_imgView.setImage(imgSrc);

                        // Not sent here: it is held until onBindingChanged reports a bound service
                        // and then passed to sendMessage.
                        m_pendingMessage = new MsgDataEvent(GroupImageActivity.this,
                                MsgDataEvent.EventType.SET_GROUP_IMAGE, m_tempImageUri);
                    }
                }
            });

    private final ActivityResultLauncher<Intent> pickPhotoActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    // start cropping activity for picked image
                    Uri photoUri = result.getData().getData();
                    if (photoUri != null) {
                        CropImageTask task = new CropImageTask(GroupImageActivity.this, photoUri);
                        task.execute();
                    }
                }
            });

    private final ActivityResultLauncher<Intent> cropPhotoActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    ImageSource imgSrc = getCroppedImage();
                    if (imgSrc != null) {
                        m_imgView.setImage(imgSrc);

                        // Same as after taking a photo: the cropped file at m_tempImageUri is
                        // uploaded once the service is bound.
                        m_pendingMessage = new MsgDataEvent(GroupImageActivity.this,
                                MsgDataEvent.EventType.SET_GROUP_IMAGE, m_tempImageUri);
                    }
                }
            });


    //
    // Take Photo
    //

    private void takePhoto()
    {
        // check if camera is available at all
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
            return;

        // trigger intent to take photo
        Uri externalContentUri =
                StorageHelper.getExternalPublicFileContentUri(this, "Temp", TEMP_IMAGE_NAME);

        // The camera writes to the content URI while the result is read back through
        // m_tempImageUri, so both must exist.
        if (m_tempImageUri != null && externalContentUri != null) {

            Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // Before Android N a file URI can be passed to the camera app. From N on, passing a
            // file URI to another app throws, so a content URI with read and write grants is used
            // instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                takePicture.putExtra(MediaStore.EXTRA_OUTPUT, m_tempImageUri);
            } else {
                takePicture.putExtra(MediaStore.EXTRA_OUTPUT, externalContentUri);
                takePicture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

            takePhotoActivityResultLauncher.launch(takePicture);
        } else {
            MessageDialog.showError(this, R.string.message_ext_storage_error);
        }
    }

    private ImageSource storeCapturedImage()
    {
        // decodes photo as bitmap
        String photoFilePath = m_tempImageUri.getPath();
        // getPath() is null for a URI without a path, and the file path is needed to delete and
        // rewrite the image.
        if (photoFilePath == null)
        {
            Log.e(LOG_TAG, "Failed to store captured image ");
            return null;
        }

        Bitmap bitmap;
        try
        {
            // Below Android P the bitmap is decoded without EXIF rotation, so the rotation is
            // corrected further down. ImageDecoder already applies the orientation.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), m_tempImageUri);
            } else {
                ImageDecoder.Source source = ImageDecoder.createSource(getContentResolver(), m_tempImageUri);
                bitmap = ImageDecoder.decodeBitmap(source);
            }

        } catch (FileNotFoundException ex)
        {
            Log.e(LOG_TAG, "Failed to retrieve captured image " + photoFilePath + ". Reason: %s", ex);
            return null;
        } catch (IOException ex)
        {
            Log.e(LOG_TAG, "Failed to retrieve captured image " + photoFilePath + ". Reason: %s", ex);
            return null;
        }

        // The original capture is deleted and then rewritten at the same path as a centre-cropped
        // 640x640 JPEG at quality 100, which is the file later uploaded. If the delete fails, the
        // capture is discarded.
        File tmpFile = new File(photoFilePath);

        // handle rotation on its own, if we are below Android 9 (Pie)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
        {
            // correct rotation
            int rotation = BitmapHelper.getRotationAngleOfImage(this, m_tempImageUri);
            // The angle comes from the image metadata; 0 means no rotation is needed.
            if (bitmap != null && rotation != 0)
                bitmap = BitmapHelper.rotateBitmap(bitmap, rotation);
        }

        // delete temporary files
        if (!tmpFile.delete())
        {
            Log.e(LOG_TAG, "Failed to delete temporary file " + photoFilePath);
            return null;
        }

        // scale down the Bitmap to a square group picture
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, GROUP_PICTURE_SIZE, GROUP_PICTURE_SIZE);

        // re-saves the bitmap again
        if (!StorageHelper.saveJPEGExternal(bitmap, tmpFile, 100))
        {
            Log.e(LOG_TAG, "Failed to store temporary file " + tmpFile.getPath());
            return null;
        }

        // The preview uses the bitmap already in memory rather than reloading the file just
        // written.
        return ImageSource.bitmap(bitmap);
    }

    //
    // Pick Photo
    //

    private void pickPhoto()
    {
        // The picked image is copied to this temp file before cropping, so nothing can be done
        // without it.
        if (m_tempImageUri == null)
        {
            MessageDialog.showError(this, R.string.message_ext_storage_error);
            return;
        }

        // trigger intent to pick a photo
        Intent getPicture = new Intent(Intent.ACTION_GET_CONTENT);
        getPicture.setType("image/*");
        getPicture.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

        pickPhotoActivityResultLauncher.launch(getPicture);
    }

    /**
     * Static with a weak reference, so a running task does not keep a finished activity alive; if
     * the activity is gone, each step does nothing, and a destroyed one starts no cropper.
     */
    private static final class CropImageTask extends AsyncTask<Void, Void, Boolean>
    {
        private final Uri m_uri;
        private final WeakReference<GroupImageActivity> m_refActivity;
        private ProgressDialog m_dialog;

        CropImageTask(GroupImageActivity activity, Uri uri)
        {
            m_uri = uri;
            m_refActivity = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute()
        {
            if (m_refActivity.get() != null)
            {
                // show progress
                m_dialog = new ProgressDialog(m_refActivity.get());
                m_dialog.setMessage(m_refActivity.get().getString(R.string.wait));
                m_dialog.setIndeterminate(true);
                m_dialog.setCancelable(false);
                m_dialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... unused)
        {
            // Decoding and saving run off the UI thread; the crop activity is started only in
            // onPostExecute.
            if (m_refActivity.get() != null)
            {
                // replicate to external storage (required by image cropper)
                return m_refActivity.get().storeTempImage(m_uri);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean isStored)
        {
            // An activity destroyed meanwhile, e.g. by a rotation, has lost the dialog's window and
            // the registration of its launcher.
            if ((m_refActivity.get() != null) && !m_refActivity.get().isDestroyed())
            {
                // m_dialog was created in onPreExecute under the same non-null activity check,
                // since a cleared weak reference never becomes non-null again.
                m_dialog.dismiss();

                // Without the temp image the cropper would get a stale or missing file.
                if (!isStored)
                {
                    MessageDialog.showError(m_refActivity.get(), R.string.operation_failed_error);
                    return;
                }

                // prepare to start cropping activity
                Uri destUri = m_refActivity.get().m_tempImageUri;
                // Source and destination are the same temp file, so the cropper overwrites the
                // copied image with a 640x640 square.
                CropImageIntentBuilder cropBuilder = new CropImageIntentBuilder(GROUP_PICTURE_SIZE,
                        GROUP_PICTURE_SIZE, destUri);

                cropBuilder.setOutlineColor(0xFF03A9F4);
                cropBuilder.setSourceImage(destUri);

                // start cropping activity for picked image
                m_refActivity.get().cropPhotoActivityResultLauncher.launch(cropBuilder.getIntent(m_refActivity.get()));
            }
        }
    }

    //
    // Crop Photo
    //

    private ImageSource getCroppedImage()
    {
        // reload image
        ImageSource imgSrc = null;
        // The file is passed by URI and decoded by the view, which needs less memory than holding
        // a bitmap.
        try
        {
            // open file and load as URI (lower memory footprint)
            imgSrc = ImageSource.uri(m_tempImageUri);
        } catch (Exception exception)
        {
            // picture is empty
        }
        return imgSrc;
    }

    //
    // Remove Photo
    //

    private void removePhoto()
    {
        // send message to server
        MsgData msgData = new MsgDataEvent(this, MsgDataEvent.EventType.SET_GROUP_IMAGE, null);
        sendMessage(msgData);
    }

    //
    // Transfer methods
    //

    /**
     * Decodes the given image and stores it as temporary image on external storage
     *
     * @param imagePath source image
     * @return true if the temp image was stored; false otherwise
     */
    private boolean storeTempImage(Uri imagePath)
    {
        Bitmap bitmap = BitmapHelper.decodeBitmapFromFile(this, imagePath);

        if (bitmap == null)
        {
            Log.e(LOG_TAG, "Failed to decode temp image file " + imagePath.getPath() + ".");
            return false;
        }

        // If the URI has no path, the decoded bitmap is not saved and the temp file keeps its
        // previous content, so that counts as a failure too.
        if (m_tempImageUri.getPath() != null)
        {
            if (!StorageHelper.saveJPEGExternal(bitmap, new File(m_tempImageUri.getPath()), 100)) {
                Log.e(LOG_TAG, "Failed to save temp image file " + m_tempImageUri.getPath() + ".");
                return false;
            }
        }
        return (m_tempImageUri.getPath() != null);
    }

    /**
     * Attempt to send an event message to the group members
     *
     * @param msgData event message
     */

    private void sendMessage(final MsgData msgData)
    {
        // Cleared first, so a later onBindingChanged cannot send the same message a second time.
        m_pendingMessage = null;

        // Only the image upload shows the busy state; a removal sends without the progress bar.
        if (msgData.isOutOfBandMessage())
        {
            // show busy state for large transfers only
            showBusyStatus(true);
        }

        // check if task fragment is present
        SendTaskFragment fragment = (SendTaskFragment) getSupportFragmentManager().
                findFragmentByTag(TAG_SEND_TASK_FRAGMENT);

        // This is the fragment added under this tag in onCreate; if it is absent, the message is
        // not sent.
        if (fragment != null)
            fragment.sendMessage(m_serviceConnection, msgData, m_chatId);
    }

    /**
     * Copies Group Image to Internal Storage
     *
     * @param imagePath image file to copy
     * @param imageName name used for the stored file
     * @return true if the transfer succeeded; false otherwise
     */
    private boolean copyImageToGroupFolder(String imagePath, String imageName) {
        File sourceFile = new File(imagePath);
        File destFile = StorageHelper.getGroupFile(this, imageName);

        if (!StorageHelper.copyFile(sourceFile, destFile)) {
            String filePath = destFile != null ? "to " + destFile.getPath() : "";
            Log.e(LOG_TAG, "Failed to copy group image file" + filePath);
            return false;
        }

        return true;
    }

    /**
     * Removes Group Image
     *
     * @param imageName name used for the stored file
     * @return true if the delete succeeded; false otherwise
     */
    private boolean removeImageFromGroupFolder(String imageName) {
        File imageFile = StorageHelper.getGroupFile(this, imageName);

        // A missing file also fails the delete and is logged as a failure.
        if (imageFile == null || !imageFile.delete()) {
            String filePath = imageFile != null ? " " + imageFile.getPath() : "";
            Log.e(LOG_TAG, "Failed to remove group image file" + filePath);
            return false;
        }
        return true;
    }

}
