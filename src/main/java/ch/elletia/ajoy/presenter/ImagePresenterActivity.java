/*
 * Shows one stored image in a zoomable view, named by the MediaFile intent extra and resolved
 * through StorageHelper.getOutOfBandFile, or shows an error text when the file is missing or
 * unreadable. Tapping the image toggles whether the action bar is hidden, and that choice survives
 * recreation through the saved instance state. The menu shares the image through a chooser that is
 * given a content Uri with read permission, or adds it to the device gallery. The XMPP service is
 * bound only between onResume and onPause.
 */
package ch.elletia.ajoy.presenter;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import ch.elletia.ajoy.R;
import ch.elletia.ajoy.utilities.MediaStoreHelper;
import ch.elletia.ajoy.utilities.StorageHelper;
import ch.elletia.ajoy.xmpp.service.XmppServiceConnection;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.File;
import java.util.List;

public class ImagePresenterActivity extends AppCompatActivity {

    // Logging
    private static final String LOG_TAG = ImagePresenterActivity.class.getSimpleName();

    // Constants
    public static final String PARAM_MEDIA_FILE = "MediaFile";

    /**
     * Bundle key under which m_isModeFullScreen is saved and restored.
     */
    private static final String MODE_FULL_SCREEN = "FullScreen";


    // Members
    private XmppServiceConnection m_serviceConnection = null;
    /**
     * True means the action bar is hidden; the window's status bar flag is set in onCreate
     * whatever this value is.
     */
    private boolean m_isModeFullScreen = false;


    //region Methods
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Create service connection
        m_serviceConnection = new XmppServiceConnection(this, null);

        if (savedInstanceState != null) {
            // Restored before the views are built, so the applyScreenMode call at the end of
            // onCreate brings back the earlier state.
            m_isModeFullScreen = savedInstanceState.getBoolean(MODE_FULL_SCREEN);
        }

        // Configure the window
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        // Both window settings come before setContentView, since Android requires window features
        // to be requested before content is added; the full screen flag stays set until
        // onBackPressed clears it.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Setup the activity view
        setContentView(R.layout.activity_presenter_image);

        // Get the media file
        String mediaFile = getIntent().getStringExtra(PARAM_MEDIA_FILE);
        // Without a file name the activity ends at once, and the return skips all view setup
        // below.
        if (mediaFile == null || mediaFile.isEmpty()) {
            finish();
            return;
        }

        // Get views
        SubsamplingScaleImageView imageView = findViewById(R.id.imageViewImagePresenter);
        TextView infoTextView = findViewById(R.id.textViewImagePresenterInfo);

        // Enable the back navigation button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Update the title
        setTitle(getResources().getString(R.string.image_presenter_title));

        // Show the image
        File imageFile = StorageHelper.getOutOfBandFile(this, mediaFile);
        // When the file is absent, no click listener is attached, so the action bar mode cannot be
        // toggled on this screen.
        if (imageFile == null || !imageFile.exists()) {
            imageView.setVisibility(View.GONE);
            infoTextView.setText(R.string.image_not_available_error);
        } else {
            // Create image source from the filename
            ImageSource imageSource = null;
            try {
                // Any exception is swallowed and leaves imageSource null, which the next check
                // treats as an invalid image.
                imageSource = ImageSource.uri(imageFile.getPath());
            } catch (Exception ex) {
                // Not a valid image
            }
            if (imageSource == null) {
                // Image cannot be displayed
                imageView.setVisibility(View.GONE);
                infoTextView.setText(R.string.image_invalid_error);
            } else {
                // Rotation is taken from the image's EXIF data, so photos appear in their recorded
                // orientation.
                imageView.setOrientation(SubsamplingScaleImageView.ORIENTATION_USE_EXIF);
                infoTextView.setVisibility(View.GONE);
                imageView.setImage(imageSource);
                // Each tap flips the mode and applies it straight away; onSaveInstanceState stores
                // the new value.
                imageView.setOnClickListener(v -> {
                    m_isModeFullScreen = !m_isModeFullScreen;
                    applyScreenMode();
                });
            }
        }
        View rootView = findViewById(R.id.layoutImagePresenter).getRootView();
        // The black background is set on the root view, so it sits behind both the image and the
        // error text.
        rootView.setBackgroundColor(this.getResources().getColor(android.R.color.black));

        // Applies the default or restored mode on every successful create, hiding the action bar
        // again after recreation.
        applyScreenMode();
    }

    // Menu handling
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.activity_image_presenter, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // The Up button goes through onBackPressed, so it also clears the full screen flag before
        // leaving.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        else if (id == R.id.menuImagePresenterShare) {
            shareImage();
            return true;
        }
        else if (id == R.id.menuImagePresenterSave) {
            saveImage();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        // Clear full screen
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Finish the activity
        new Handler().postDelayed(() -> {
            // The flag is cleared first, and the base back handling is posted with zero delay, so
            // it runs only after the current message on the main thread's loop has finished.
            ImagePresenterActivity.super.onBackPressed();
        }, 0);
    }

    // Save instance state
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Saves the action bar mode, which onCreate reads back when the activity is recreated.
        outState.putBoolean(MODE_FULL_SCREEN, m_isModeFullScreen);
    }


    // Activity life cycle
    @Override
    protected void onResume()
    {
        Log.v(LOG_TAG, "onResume");
        super.onResume();

        // Connect to the XMPP service
        m_serviceConnection.bindService();
    }

    @Override
    protected void onPause()
    {
        Log.v(LOG_TAG, "onPause");
        super.onPause();

        // Disconnect from the XMPP service
        m_serviceConnection.unbindService();
    }
    //endregion


    //region Screen mode handling
    private void applyScreenMode() {
        // Only the action bar is shown or hidden here; the window flag is left untouched.
        if (m_isModeFullScreen) {
            getSupportActionBar().hide();
        } else {
            getSupportActionBar().show();
        }
    }
    //endregion


    //region Share / Save image

    private void shareImage() {
        // Get file name of image
        String mediaFile = getIntent().getStringExtra(PARAM_MEDIA_FILE);

        // Get chooser title
        String providerTitle = getResources().getString(R.string.share_image_title);

        // Get content Uri
        Uri contentUri = StorageHelper.getExternalPublicFileContentUri(
                this, "Media/aJoy Images", mediaFile);

        // Create the share intent frame
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // The MIME type is fixed to image/jpg whatever format the file really has.
        shareIntent.setType("image/jpg");
        shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        // The read grant on the intent covers the app the user picks through the chooser.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent chooserIntent = Intent.createChooser(shareIntent, providerTitle);

        // Grant permission to all compatible apps
        List<ResolveInfo> resInfoList =
                getPackageManager().queryIntentActivities(chooserIntent, PackageManager.MATCH_DEFAULT_ONLY);

        // Read access to contentUri is also granted to every package that resolves the chooser
        // intent, using MATCH_DEFAULT_ONLY.
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // Perform the share request
        startActivity(chooserIntent);
    }

    private void saveImage() {
        // Get file Uri
        String filename = getIntent().getStringExtra(PARAM_MEDIA_FILE);
        // A file Uri in the same "Media/aJoy Images" folder that shareImage uses, not a content
        // Uri.
        Uri fileUri = StorageHelper.getExternalPublicFileUri(
                this, "Media/aJoy Images", filename);

        // Save media to the device gallery
        if (MediaStoreHelper.addMediaToGallery(this, MediaStoreHelper.MediaType.PHOTO, fileUri)) {
            // Feedback appears only on success; a failed gallery insert shows nothing.
            Toast.makeText(this, R.string.saved_to_gallery_info, Toast.LENGTH_SHORT).show();
        }
    }
    //endregion

}
