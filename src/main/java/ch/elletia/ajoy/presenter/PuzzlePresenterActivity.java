/*
 * Shows a puzzle built from a stored image, a grid size and a starting tile order, all taken from
 * intent extras along with the id of the message the puzzle belongs to. Invalid input shows an
 * error text, while missing extras or views end the activity at once. When the PuzzleView reports
 * the puzzle finished, the view gets a border and a success sound plays; when the sound ends, the
 * message is marked completed in the database, the image opens in ImagePresenterActivity, and this
 * activity finishes. The sound player lives from onStart to onStop, and the XMPP service stays
 * bound from onResume to onPause.
 */
package ch.elletia.ajoy.presenter;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import ch.elletia.ajoy.R;
import ch.elletia.ajoy.common.PuzzleView;
import ch.elletia.ajoy.msgdata.MsgData;
import ch.elletia.ajoy.msgdata.MsgDataFactory;
import ch.elletia.ajoy.storage.DbMessage;
import ch.elletia.ajoy.storage.DbStorage;
import ch.elletia.ajoy.utilities.StorageHelper;
import ch.elletia.ajoy.xmpp.service.XmppServiceConnection;

import java.io.File;

public class PuzzlePresenterActivity extends AppCompatActivity {

    // Logging
    private static final String LOG_TAG = PuzzlePresenterActivity.class.getSimpleName();

    // Constants
    public static final String PARAM_MSG_ID = "MsgId";
    /**
     * File name resolved through StorageHelper.getOutOfBandFile, then passed on to
     * ImagePresenterActivity.
     */
    public static final String PARAM_MEDIA_FILE = "MediaFile";
    /**
     * Tiles per side; it must lie within PuzzleView's MIN and MAX grid counts.
     */
    public static final String PARAM_GRID_COUNT = "GridCount";
    /**
     * Starting tile order, whose length must equal the grid count squared.
     */
    public static final String PARAM_GRID_ORDER = "GridOrder";


    // Members
    private XmppServiceConnection m_serviceConnection = null;
    /**
     * Created in onStart and released and set to null in onStop, so it is null while stopped or
     * when creation failed.
     */
    private MediaPlayer m_mediaPlayer = null;
    /**
     * Set once the puzzle is finished and never cleared; onStart uses it to repeat the success
     * sequence.
     */
    private MediaPlayer.OnCompletionListener m_completionListener = null;



    //region Methods
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Create service connection
        m_serviceConnection = new XmppServiceConnection(this, null);

        // Setup the activity view
        setContentView(R.layout.activity_presenter_puzzle);

        // Get the parameters
        Intent intent = getIntent();
        // A missing extra yields 0, which the check below treats as missing.
        long messageId = intent.getLongExtra(PARAM_MSG_ID, 0);
        String mediaFile = intent.getStringExtra(PARAM_MEDIA_FILE);
        int gridCount = intent.getIntExtra(PARAM_GRID_COUNT, 0);
        int[] gridOrder = intent.getIntArrayExtra(PARAM_GRID_ORDER);

        // Get views
        TextView errorTextView = findViewById(R.id.textViewPuzzlePresenterError);
        final PuzzleView puzzleView = findViewById(R.id.puzzleViewPuzzlePresenter);
        final ImageButton imageButtonNumbering = findViewById(R.id.imageButtonPuzzlePresenterNumbering);
        // The activity also ends when the layout lacks any of the three views, since each is used
        // without further null checks.
        if (messageId == 0 || mediaFile == null || mediaFile.isEmpty() ||
                errorTextView == null || puzzleView == null || imageButtonNumbering == null) {
            finish();
            return;
        }

        // Enable the back navigation button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Update the title
        setTitle(getResources().getString(R.string.puzzle_presenter_title));

        // Load the puzzle
        File imageFile = StorageHelper.getOutOfBandFile(this, mediaFile);
        // For example, a grid count of 3 needs exactly 9 order entries. A missing file, an
        // out-of-range count, or a null or wrong-length order shows the error text instead of the
        // puzzle.
        if (imageFile == null || !imageFile.exists() ||
                gridCount < PuzzleView.MIN_PUZZLE_GRID_COUNT || gridCount > PuzzleView.MAX_PUZZLE_GRID_COUNT || gridOrder == null ||
                gridOrder.length != (gridCount * gridCount)
        ) {
            errorTextView.setVisibility(View.VISIBLE);
            puzzleView.setVisibility(View.GONE);
        } else {
            errorTextView.setVisibility(View.GONE);
            puzzleView.setVisibility(View.VISIBLE);
            puzzleView.setPuzzleImage(Uri.fromFile(imageFile));
            puzzleView.setGridCount(gridCount);
            // Applied after setGridCount, in the same order as the validation above, so the order
            // matches the grid size just set.
            puzzleView.setItemsOrder(gridOrder);
            puzzleView.setPuzzleViewListener(new PuzzleView.PuzzleViewListener() {
                @Override
                public void onPuzzleChanged() {
                    // Nothing to do
                }

                @Override
                public void onPuzzleFinished() {
                    // Update the background
                    Drawable puzzleBorder = ContextCompat.getDrawable(getApplicationContext(), R.drawable.puzzle_finished_border);
                    puzzleView.setBackgroundDrawable(puzzleBorder);
                    // Setting a background can copy the drawable's own padding onto the view, so
                    // padding is reset to zero afterwards.
                    puzzleView.setPadding(0, 0, 0, 0);

                    // Play success sound
                    MediaPlayer player = startSuccessSound();

                    // Storing the result, opening the image and finishing wait until the success
                    // sound has played to the end. Without a player they follow at once.
                    m_completionListener = mp -> {
                        // Update internal message
                        storeCompletedMessage(messageId);

                        // Start full screen view
                        Intent intent = new Intent(PuzzlePresenterActivity.this, ImagePresenterActivity.class);
                        // The file name and message id are the values read in onCreate and
                        // captured by the lambda.
                        intent.putExtra(ImagePresenterActivity.PARAM_MEDIA_FILE, mediaFile);
                        startActivity(intent);

                        // Finish the puzzle activity
                        finish();
                    };
                    // With a player, the listener runs when the sound ends. Without one, it runs
                    // at once with a null argument, which the lambda never reads.
                    if (player != null) {
                        player.setOnCompletionListener(m_completionListener);
                    } else {
                        m_completionListener.onCompletion(null);
                    }
                }
            });

            imageButtonNumbering.setOnClickListener(v -> {
                // The icon is chosen from the numbering state just set, so it always matches the
                // view.
                puzzleView.setNumbered(!puzzleView.isNumbered());
                imageButtonNumbering.setImageResource(puzzleView.isNumbered() ?
                        R.drawable.ic_action_no_numbering : R.drawable.ic_action_numbering);
            });
        }
    }

    // Menu handling
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // The Up button is handled exactly like the back key.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    // Activity life cycle
    @Override
    protected void onStart()
    {
        super.onStart();

        // Setup sound player
        setupSuccessPlayer();

        // A puzzle solved before the stop plays its success sound again, which then goes on as
        // after the first one.
        if ((m_completionListener != null) && (m_mediaPlayer != null)) {
            // setupSuccessPlayer has just created a new player, so the saved listener must be
            // attached again before playing.
            m_mediaPlayer.setOnCompletionListener(m_completionListener);
            startSuccessSound();
        }
    }

    @Override
    protected void onStop()
    {
        // close sound player
        closeSuccessPlayer();

        // The player is released before the base onStop runs.
        super.onStop();
    }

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


    //region Internal storage handling
    private void storeCompletedMessage(long msgId) {
        // A new DbStorage is opened for each call.
        DbStorage storage = new DbStorage(this);

        // Update database item
        DbMessage message = storage.getMessage(msgId);
        // If the message or its data cannot be loaded, the database is left unchanged and no error
        // is reported.
        if (message != null) {
            // Get the message data object from the database item and set completed flag
            MsgData msgData = MsgDataFactory.createMsgDataFromDbMessage(message);
            if (msgData != null) {
                // Set message data to completed
                msgData.setIsCompleted(true);
                // The content data is regenerated after the flag is set, so the stored content
                // carries the completed state.
                message.setContentData(msgData.generateContentData());
                // Create a new thumbnail that shows full image instead
                message.createThumbnailData(this, true);

                // Written back only after both the content and the thumbnail have been updated.
                storage.updateMessage(message);
            }
        }
    }
    //endregion


    //region Sound Player

    private void setupSuccessPlayer() {
        // MediaPlayer.create returns null on failure; every player method here checks for null, so
        // a failed setup only means no sound.
        m_mediaPlayer = MediaPlayer.create(this, R.raw.success);
        if (m_mediaPlayer == null) {
            Log.e(LOG_TAG, "setupPlayer failed");
        }
    }

    private MediaPlayer startSuccessSound() {
        if (m_mediaPlayer != null) {
            try {
                m_mediaPlayer.start();
            } catch (Exception ex) {
                // A failed start is only logged; the player is still returned, so its completion
                // listener is attached anyway.
                Log.e(LOG_TAG, "startSound failed - " + ex.getMessage());
            }
        }
        // Returns the field itself, which is null when no player exists.
        return m_mediaPlayer;
    }

    private void closeSuccessPlayer() {
        if (m_mediaPlayer != null) {
            try {
                m_mediaPlayer.stop();
                m_mediaPlayer.release();
                // Reached only if both stop and release succeed; after an exception the field
                // keeps the old player.
                m_mediaPlayer = null;
            } catch (Exception ex) {
                Log.e(LOG_TAG, "closePlayer failed - " + ex.getMessage());
            }
        }
    }
    //endregion

}
