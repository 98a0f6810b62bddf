/*
 * Plays, full screen, the video whose file name arrives in the launching intent, after resolving
 * it to a local file. Touching the video toggles the action bar. While the bar is shown, a
 * 3-second timer hides it again, and play, pause, seek and touch all restart that timer. If the
 * file is missing, an error text replaces the video and the bar stays visible. The menu shares the
 * file or adds it to the gallery, and the service connection is bound only while the activity is
 * resumed.
 */
package ch.elletia.ajoy.presenter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ch.elletia.ajoy.R;
import ch.elletia.ajoy.utilities.MediaStoreHelper;
import ch.elletia.ajoy.utilities.StorageHelper;
import ch.elletia.ajoy.xmpp.service.XmppServiceConnection;

import java.io.File;

public class VideoPresenterActivity extends AppCompatActivity {

    private static final String LOG_TAG = VideoPresenterActivity.class.getSimpleName();

    /**
     * Intent extra key; the same file name is used for the local file and for the share and save
     * URIs.
     */
    public static final String PARAM_MEDIA_FILE = "MediaFile";

    private static final int DELAY_TIME = 3000;
    private XmppServiceConnection m_serviceConnection = null;
    /**
     * True means the action bar is hidden; touch toggles it, while the timer and playback
     * completion set it back to true.
     */
    private boolean m_isModeFullScreen = true;
    /**
     * Created only when the video file exists; the listeners that use it are registered only in
     * that branch.
     */
    private Handler m_timerHandler = null;
    private Runnable m_timerRunnable = null;


    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before the file check, so onResume and onPause always have a connection to bind
        // and unbind.
        m_serviceConnection = new XmppServiceConnection(this, null);
        // Must come before setContentView; with the overlay, showing or hiding the bar does not
        // resize the video.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_presenter_video);

        String mediaFileName = getIntent().getStringExtra(PARAM_MEDIA_FILE);
        // A missing or empty name finishes the activity without setting anything else up.
        if ((mediaFileName == null) || mediaFileName.isEmpty()) {
            finish();
        } else {
            Toolbar toolbar = findViewById(R.id.toolbarVideoPresenter);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(R.string.video_presenter_title);
            findViewById(R.id.layoutPresenterVideo).getRootView().setBackgroundColor(getResources().getColor(android.R.color.black));

            TextView textViewInfo = findViewById(R.id.textViewVideoPresenterInfo);
            ExtendedVideoView videoView = findViewById(R.id.videoViewVideoPresenter);

            // check if video exists
            File videoFile = StorageHelper.getOutOfBandFile(this, mediaFileName);
            if ((videoFile != null) && videoFile.exists()) {
                textViewInfo.setVisibility(View.GONE);

                // Reports every key as handled, so keys do not reach the controller's own
                // handling; back finishes the activity.
                MediaController mediaController = new MediaController(this) {
                    @Override
                    public boolean dispatchKeyEvent(KeyEvent event) {
                        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                            ((Activity) getContext()).finish();
                        }
                        return true;
                    }
                };
                mediaController.setAnchorView(videoView);

                videoView.setVideoURI(Uri.fromFile(videoFile));
                videoView.setMediaController(mediaController);
                // Returns false so the video view's own touch handling, such as showing the media
                // controller, still runs.
                videoView.setOnTouchListener((v, event) -> {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        m_isModeFullScreen = !m_isModeFullScreen;
                        applyScreenMode();
                        if (!m_isModeFullScreen) {
                            m_timerHandler.removeCallbacks(m_timerRunnable);
                            m_timerHandler.postDelayed(m_timerRunnable, DELAY_TIME);
                        }

                    } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        videoView.performClick();
                    }
                    return false;
                });
                // Completion returns to full screen if the bar was showing.
                videoView.setOnCompletionListener(mp -> {
                    if (!m_isModeFullScreen) {
                        m_isModeFullScreen = true;
                        applyScreenMode();
                    }
                });
                // Each playback action restarts the hide timer, so the bar stays while the user
                // interacts.
                videoView.setPlayPauseListener(new ExtendedVideoView.PlayPauseListener() {
                    @Override
                    public void onPlay() {
                        if (!m_isModeFullScreen) {
                            m_timerHandler.removeCallbacks(m_timerRunnable);
                            m_timerHandler.postDelayed(m_timerRunnable, DELAY_TIME);
                        }
                    }

                    @Override
                    public void onPause() {
                        if (!m_isModeFullScreen) {
                            m_timerHandler.removeCallbacks(m_timerRunnable);
                            m_timerHandler.postDelayed(m_timerRunnable, DELAY_TIME);
                        }
                    }

                    @Override
                    public void onSeekTo(int msec) {
                        if (!m_isModeFullScreen) {
                            m_timerHandler.removeCallbacks(m_timerRunnable);
                            m_timerHandler.postDelayed(m_timerRunnable, DELAY_TIME);
                        }
                    }
                });
                m_timerHandler = new Handler();
                m_timerRunnable = () -> {
                    if (!m_isModeFullScreen) {
                        m_isModeFullScreen = true;
                        applyScreenMode();
                    }
                };

                videoView.start();

                // Applies the initial state, which hides the bar.
                applyScreenMode();

            } else {
                videoView.setVisibility(View.GONE);
                textViewInfo.setText(R.string.video_not_available_error);
                // Without a video, no hide timer or touch listener exists, so the bar stays
                // visible for navigation.
                m_isModeFullScreen = false;
                applyScreenMode();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_video_presenter, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.menuVideoPresenterShare) {
            shareVideo();
            return true;
        } else if (id == R.id.menuVideoPresenterSave) {
            saveVideo();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Hides the video and leaves full screen before going back; the super call is posted with
        // zero delay, so it runs on a later message-loop pass after these changes.
        ExtendedVideoView videoView = findViewById(R.id.videoViewVideoPresenter);
        if (videoView != null) {
            videoView.setVisibility(View.GONE);
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        (new Handler()).postDelayed(() ->
                super.onBackPressed(),0);
    }

    @Override
    protected void onResume() {
        Log.v(LOG_TAG, "onResume");
        super.onResume();
        // Binds while resumed; onPause unbinds.
        m_serviceConnection.bindService();
    }

    @Override
    protected void onPause() {
        Log.v(LOG_TAG, "onPause");
        super.onPause();
        m_serviceConnection.unbindService();
    }

    /**
     * Only shows or hides the action bar; the window's full-screen flag is left unchanged.
     */
    private void applyScreenMode() {
        if (m_isModeFullScreen) {
            getSupportActionBar().hide();
        } else {
            getSupportActionBar().show();
        }
    }

    /**
     * Shares a content URI for the file in the public "Media/aJoy Videos" folder, not for the file
     * that was played.
     */
    private void shareVideo() {
        String mediaFileName = getIntent().getStringExtra(PARAM_MEDIA_FILE);

        String title = getResources().getString(R.string.share_video_title);
        Uri videoFileUri = StorageHelper.getExternalPublicFileContentUri(this, "Media/aJoy Videos", mediaFileName);

        Intent shareIntent =  new Intent(Intent.ACTION_SEND);
        shareIntent.setType("video/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, videoFileUri);
        startActivity(Intent.createChooser(shareIntent, title));
    }

    /**
     * Registers the public file URI with the gallery; only success shows a toast, and a failure
     * passes silently.
     */
    private void saveVideo() {
        String mediaFileName = getIntent().getStringExtra(PARAM_MEDIA_FILE);
        Uri videoFileUri = StorageHelper.getExternalPublicFileUri(this, "Media/aJoy Videos", mediaFileName);
        boolean rc = MediaStoreHelper.addMediaToGallery(this, MediaStoreHelper.MediaType.VIDEO, videoFileUri);
        if (rc) {
            Toast.makeText(this, R.string.saved_to_gallery_info, Toast.LENGTH_SHORT).show();
        }
    }

}
