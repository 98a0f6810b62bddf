/*
 * Shows a received image or video frame under a wrapping overlay that the user scratches away, and
 * then opens the matching presenter. onCreate checks the intent extras and builds a completion
 * listener, and the media is loaded into the image view with the overlay set on the surface view.
 * The surface view calls back to start or pause a looping scratching sound, and to report when it
 * is done. When done, a success sound plays, and its completion stores the message with its cover
 * reset, opens the presenter and closes this screen. Both players are created in onStart and
 * released in onStop, and the service connection is bound only while the activity is resumed.
 */
package ch.elletia.ajoy.presenter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import ch.elletia.ajoy.R;
import ch.elletia.ajoy.creator.WrappingGalleryAdapter;
import ch.elletia.ajoy.msgdata.MsgData;
import ch.elletia.ajoy.msgdata.MsgDataFactory;
import ch.elletia.ajoy.storage.DbMessage;
import ch.elletia.ajoy.storage.DbStorage;
import ch.elletia.ajoy.utilities.BitmapHelper;
import ch.elletia.ajoy.utilities.StorageHelper;
import ch.elletia.ajoy.xmpp.service.XmppServiceConnection;

import java.io.File;

public class ScratchOffActivity extends AppCompatActivity implements
        ScratchOffSurfaceView.Callback
{
    public final static String PARAM_MSG_ID = "MsgId";
    public final static String PARAM_CONTENT_TYPE = "ContentType";
    public final static String PARAM_MEDIA_FILE = "MediaFile";
    public final static String PARAM_WRAPPING_ID = "WrappingId";

    private final static String LOG_TAG = "ScratchOffActivity";

    /**
     * Created in onCreate with a null second argument, then bound in onResume and unbound in
     * onPause.
     */
    private XmppServiceConnection m_serviceConnection = null;

    private MediaPlayer m_mediaPlayerScratching = null;
    private MediaPlayer m_mediaPlayerSuccess = null;
    /**
     * Built in onCreate and attached to each new success player, so a recreated player still ends
     * in the same unwrap and present steps.
     */
    private MediaPlayer.OnCompletionListener m_completionListener = null;
    /**
     * Set once scratching is done, and never cleared, so every later onStart replays the success
     * sound.
     */
    private boolean m_bScratchedOff = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        m_serviceConnection = new XmppServiceConnection(this, null);

        setContentView(R.layout.activity_scratch_off);

        // Each missing extra reads as 0 or null, which the check below rejects, so the activity
        // closes without showing anything.
        final long nMsgId = getIntent().getLongExtra(PARAM_MSG_ID, 0);
        final DbMessage.ContentType type = DbMessage.ContentType.getType(getIntent().getIntExtra(PARAM_CONTENT_TYPE, 0));
        final String strMediaFile = getIntent().getStringExtra(PARAM_MEDIA_FILE);
        final int nWrapping = getIntent().getIntExtra(PARAM_WRAPPING_ID, 0);

        if ((type != DbMessage.ContentType.IMAGE && type != DbMessage.ContentType.VIDEO)
                || strMediaFile == null || strMediaFile.isEmpty()
                || nWrapping == 0 || nMsgId == 0)
        {
            // Finishing inside onCreate skips onStart, so no players are made, and the null
            // listener is never used.
            finish();
            return;
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(getResources().getString(R.string.scratch_off_title));

        // Runs only after the success sound ends, or at once when no success player exists;
        // finish() comes last so the presenter is started first.
        m_completionListener = mediaPlayer ->
        {
            storeUnwrappedMessage(nMsgId);

            if (type == DbMessage.ContentType.IMAGE)
            {
                Intent presenterIntent = new Intent(this, ImagePresenterActivity.class);
                // Same key as PARAM_MEDIA_FILE, so the presenter gets the same stored media name
                // this activity received.
                presenterIntent.putExtra("MediaFile", strMediaFile);
                startActivity(presenterIntent);
            }
            else
            {
                Intent presenterIntent = new Intent(this, VideoPresenterActivity.class);
                presenterIntent.putExtra("MediaFile", strMediaFile);
                startActivity(presenterIntent);
            }

            finish();
        };

        // The check above allows only IMAGE and VIDEO, so the else branch always handles VIDEO.
        if (type == DbMessage.ContentType.IMAGE)
            setImage(strMediaFile, nWrapping);
        else
            setVideoImage(strMediaFile, nWrapping);
    }


    @Override
    protected void onDestroy()
    {
        ImageView imageView = findViewById(R.id.imageViewScratchOffImage);
        // Dropping the drawable lets the decoded bitmap be freed along with the activity.
        imageView.setImageDrawable(null);

        super.onDestroy();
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
    protected void onStart()
    {
        super.onStart();
        setupScratchingPlayer();
        // The success player is made after the scratching one, and the replay below needs it to
        // exist first.
        setupSuccessPlayer();
        // A scratch-off done before the stop plays the fresh success sound, so its listener runs.
        if (m_bScratchedOff)
            startSuccessSound();
    }


    @Override
    protected void onStop()
    {
        closeScratchingPlayer();
        // Both players are released here and rebuilt in onStart; a paused scratching sound is not
        // resumed after a restart.
        closeSuccessPlayer();
        super.onStop();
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
    public void onScratchOffStart()
    {
        startScratchingSound();
    }


    @Override
    public void onScratchOffStop()
    {
        stopScratchingSound();
    }


    @Override
    public void onScratchOffDone()
    {
        Log.i(LOG_TAG, "Scratch off done!");

        // Wrapped in runOnUiThread because this handler touches views and media players.
        runOnUiThread(() ->
        {
            findViewById(R.id.viewScratchOffBackgroundColor).setVisibility(View.VISIBLE);
            findViewById(R.id.viewScratchOffBackgroundBlack).setVisibility(View.VISIBLE);

            int nPadding = convertDpToPixel(5);
            ImageView imageView = findViewById(R.id.imageViewScratchOffImage);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            // Margins of 5 dp shrink the image inside the newly shown background views, so a
            // border shows around it.
            layoutParams.setMargins(nPadding, nPadding, nPadding, nPadding);
            imageView.setLayoutParams(layoutParams);

            ScratchOffSurfaceView surfaceView = findViewById(R.id.surfaceViewScratchOffWrapping);
            // Hiding the surface removes the overlay, so no further scratch callbacks come in.
            surfaceView.setVisibility(View.GONE);

            stopScratchingSound();
            // The flag is set before the sound starts, so a stop and restart during the sound
            // plays it again and still reaches the listener.
            m_bScratchedOff = true;
            startSuccessSound();
        });
    }


    private void setImage(String strMediaFile, int nWrapping)
    {
        TextView textView = findViewById(R.id.textViewScratchOffInfo);
        ImageView imageView = findViewById(R.id.imageViewScratchOffImage);
        ScratchOffSurfaceView surfaceView = findViewById(R.id.surfaceViewScratchOffWrapping);

        File file = StorageHelper.getOutOfBandFile(this, strMediaFile);
        // A missing file and a failed decode each hide both views and show their own error text.
        if (file == null || !file.exists())
        {
            imageView.setVisibility(View.GONE);
            surfaceView.setVisibility(View.GONE);

            textView.setText(R.string.image_not_available_error);
        }
        else
        {
            // 5 MB
            int nMaxByteSize = 5000000;
            // The byte limit bounds the decoded bitmap's size; a null result means the file could
            // not be decoded.
            Bitmap bitmap = BitmapHelper.decodeSampledBitmapFromFile(this, Uri.fromFile(file), nMaxByteSize);

            if (bitmap == null)
            {
                imageView.setVisibility(View.GONE);
                surfaceView.setVisibility(View.GONE);

                textView.setText(R.string.image_invalid_error);
            }
            else
            {
                textView.setVisibility(View.GONE);
                imageView.setImageBitmap(bitmap);
                // The overlay is set up only when a bitmap was shown, so the error paths leave
                // nothing to scratch.
                setupWrapping(surfaceView, nWrapping);
            }
        }
    }


    private void setVideoImage(String strMediaFile, int nWrapping)
    {
        TextView textView = findViewById(R.id.textViewScratchOffInfo);
        ImageView imageView = findViewById(R.id.imageViewScratchOffImage);
        ScratchOffSurfaceView surfaceView = findViewById(R.id.surfaceViewScratchOffWrapping);

        File file = StorageHelper.getOutOfBandFile(this, strMediaFile);
        if (file == null || !file.exists())
        {
            imageView.setVisibility(View.GONE);
            surfaceView.setVisibility(View.GONE);

            textView.setText(R.string.video_not_available_error);
        }
        else
        {
            // Only one frame of the video is shown under the wrapping, and the video itself plays
            // later in the presenter.
            Bitmap bitmap = BitmapHelper.getVideoFrameBitmap(this, Uri.fromFile(file));

            if (bitmap == null)
            {
                imageView.setVisibility(View.GONE);
                surfaceView.setVisibility(View.GONE);

                textView.setText(R.string.video_image_not_available_error);
            }
            else
            {
                textView.setVisibility(View.GONE);
                imageView.setImageBitmap(bitmap);
                setupWrapping(surfaceView, nWrapping);
            }
        }
    }


    private void setupWrapping(ScratchOffSurfaceView view, int nWrapping)
    {
        String strResourceName = "wrapping" + nWrapping;
        // For nWrapping 3 the lookup asks for the drawable named "wrapping3"; getIdentifier
        // returns 0 when no such resource exists.
        int nResourceId = getResources().getIdentifier(strResourceName, "drawable", getPackageName());

        if (nResourceId == 0)
            nResourceId = WrappingGalleryAdapter.nWRAPPING_DEFAULT;

        view.setOverlayImageRes(nResourceId);
        // The callback is registered after the overlay is set, so callbacks arrive only for a
        // surface that has its wrapping.
        view.setCallback(this);
    }


    private void storeUnwrappedMessage(long nMsgId)
    {
        DbStorage storage = new DbStorage(this);
        // If the message is gone, or its data can't be parsed, nothing is written and the
        // presenter still opens.
        DbMessage message = storage.getMessage(nMsgId);
        if (message != null)
        {
            MsgData data = MsgDataFactory.createMsgDataFromDbMessage(message);
            if (data != null)
            {
                // Set the wrapping default.
                data.setPackageCover(0);

                // Content data and thumbnail are rebuilt from the changed data before the update,
                // so the stored row matches the new cover.
                message.setContentData(data.generateContentData());
                message.createThumbnailData(this);
                storage.updateMessage(message);
            }
        }
    }


    private void setupScratchingPlayer()
    {
        m_mediaPlayerScratching = MediaPlayer.create(this, R.raw.scratching);
        // MediaPlayer.create returns null on failure; the start, stop and close helpers check for
        // null, so the screen works without sound.
        if (m_mediaPlayerScratching == null)
            Log.e(LOG_TAG, "setupScratchingPlayer failed");
        else
            m_mediaPlayerScratching.setLooping(true);
    }


    private void startScratchingSound()
    {
        if (m_mediaPlayerScratching != null)
        {
            try
            {
                m_mediaPlayerScratching.start();
            }
            catch (Exception e)
            {
                Log.e(LOG_TAG, "startScratchingSound failed - " + e.getMessage());
            }
        }
    }


    private void stopScratchingSound()
    {
        if (m_mediaPlayerScratching != null)
        {
            try
            {
                // Pause rather than stop keeps the player ready, so the next touch can start it
                // again without a prepare.
                m_mediaPlayerScratching.pause();
            }
            catch (Exception e)
            {
                Log.e(LOG_TAG, "stopScratchingSound failed - " + e.getMessage());
            }
        }
    }


    private void closeScratchingPlayer()
    {
        if (m_mediaPlayerScratching != null)
        {
            try
            {
                m_mediaPlayerScratching.stop();
                m_mediaPlayerScratching.release();
                // The field is cleared only when stop and release both succeed; a thrown exception
                // leaves it set.
                m_mediaPlayerScratching = null;
            }
            catch (Exception e)
            {
                Log.e(LOG_TAG, "closeScratchingPlayer failed - " + e.getMessage());
            }
        }
    }


    private void setupSuccessPlayer()
    {
        m_mediaPlayerSuccess = MediaPlayer.create(this, R.raw.success);
        // The player is new on every onStart, so the listener must be attached again each time.
        if (m_mediaPlayerSuccess == null)
            Log.e(LOG_TAG, "setupSuccessPlayer failed");
        else
            m_mediaPlayerSuccess.setOnCompletionListener(m_completionListener);
    }


    private void startSuccessSound()
    {
        if (m_mediaPlayerSuccess != null)
        {
            try
            {
                // The completion listener runs when playback ends, unless onStop releases the
                // player first.
                m_mediaPlayerSuccess.start();
            }
            catch (Exception e)
            {
                Log.e(LOG_TAG, "startSuccessSound failed - " + e.getMessage());
            }
        }
        else
        {
            // Without a success sound the listener's steps follow at once.
            m_completionListener.onCompletion(null);
        }
    }


    private void closeSuccessPlayer()
    {
        if (m_mediaPlayerSuccess != null)
        {
            try
            {
                m_mediaPlayerSuccess.stop();
                m_mediaPlayerSuccess.release();
                // A sound released here before its end skips the listener; onStart then replays it
                // because m_bScratchedOff is set.
                m_mediaPlayerSuccess = null;
            }
            catch (Exception e)
            {
                Log.e(LOG_TAG, "closeSuccessPlayer failed - " + e.getMessage());
            }
        }
    }


    private int convertDpToPixel(int nDp)
    {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Scales by dpi over the 160 dpi baseline and truncates; 5 dp at 420 dpi gives 5 * 420 /
        // 160 = 13.125, so 13 px.
        return (int) (nDp * displayMetrics.densityDpi / 160f);
    }
}
