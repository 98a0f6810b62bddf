/*
 * Shows a recorded audio message as an effect icon, a play/stop button and a time label, and
 * drives a player shared through SuperpoweredAudioPlayer.getInstance. setup must run once the
 * subviews exist, to find them and bind the button. A press aborts whatever the shared player is
 * playing, opens the file only if it is not already loaded, registers this view as listener and
 * starts playback. Status callbacks update m_isPlaying, swap the button icon, and start or stop a
 * handler loop that refreshes the elapsed time every 200 ms; when playback ends the label returns
 * to the total duration.
 */
package ch.elletia.ajoy.common;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.elletia.ajoy.R;
import ch.elletia.ajoy.msgdata.MsgDataAudio;
import ch.elletia.ajoy.utilities.StorageHelper;

import java.io.File;
import java.util.Locale;

public class AudioBubbleLayout extends LinearLayout implements SuperpoweredAudioPlayer.Listener
{
    private final static int UPDATE_INTERVAL_MS = 200;

    private Context m_context;

    private boolean m_isPlaying;

    private ImageView m_imageViewIcon;
    private ImageButton m_buttonPlay;
    private TextView m_textViewTime;

    private SuperpoweredAudioPlayer m_player;

    private Handler m_timerUpdateHandler;
    private Runnable m_timerUpdateRunnable;

    private float m_duration;


    public AudioBubbleLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    public AudioBubbleLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public AudioBubbleLayout(Context context)
    {
        super(context);
        init(context);
    }


    /**
     * Stops playback only when this bubble started it, as tracked by m_isPlaying, so other
     * bubbles' playback is left alone.
     */
    public void reset()
    {
        if (m_isPlaying)
        {
            m_player.stopPlayback();
        }
    }

    /**
     * Must run before any status callback or time update, since those use m_buttonPlay and
     * m_textViewTime, which init leaves null.
     */
    public void setup(final MsgDataAudio msgDataAudio)
    {
        m_imageViewIcon = findViewById(R.id.imageViewMsgListAudioIcon);
        m_buttonPlay = findViewById(R.id.imageButtonMsgListAudioPlay);
        m_textViewTime = findViewById(R.id.textViewMsgListAudioTime);

        // Bind icon according to audio effect
        MsgDataAudio.AudioEffect audioEffect = msgDataAudio.getEffect();
        int iconId = MsgDataAudio.getAudioEffectResourceId(audioEffect);

        m_imageViewIcon.setImageResource(iconId);

        // Bind action for icon play button
        final AudioBubbleLayout parentReference = this;

        m_buttonPlay.setOnClickListener(v -> onButtonPlayPressed(msgDataAudio, parentReference));

        // Show time label
        m_duration = SuperpoweredAudioPlayer.getEffectDuration(msgDataAudio.getDuration(), audioEffect);

        setTimeLabel(m_duration);
    }

    @Override
    public void onStatusChanged(SuperpoweredAudioPlayer.Status status)
    {
        if (status == SuperpoweredAudioPlayer.Status.PLAYING)
        {
            m_isPlaying = true;

            m_buttonPlay.setImageResource(R.drawable.ic_action_stop);

            // The label restarts at 0:00, and the first refresh comes one interval later.
            setTimeLabel(0.0f);

            m_timerUpdateHandler.postDelayed(m_timerUpdateRunnable, UPDATE_INTERVAL_MS);
        }
        else if ((status == SuperpoweredAudioPlayer.Status.STOPPED) || (status == SuperpoweredAudioPlayer.Status.ABORTED)
                || (status == SuperpoweredAudioPlayer.Status.END_OF_FILE))
        {
            m_isPlaying = false;

            // The player is shared, so detaching stops this view from receiving later status
            // changes.
            m_player.setListener(null);

            // Removing the pending runnable ends the refresh loop, which otherwise reposts itself
            // indefinitely.
            m_timerUpdateHandler.removeCallbacks(m_timerUpdateRunnable);

            m_buttonPlay.setImageResource(R.drawable.ic_action_play);

            setTimeLabel(m_duration);
        }
    }


    private void init(Context context)
    {
        // Store context
        m_context = context;

        // Set to initial state
        m_isPlaying = false;

        m_duration = 0.0f;

        // Clear references to subviews
        m_imageViewIcon = null;
        m_buttonPlay = null;
        m_textViewTime = null;

        // Instantiate time update handler
        m_timerUpdateHandler = new Handler();
        m_timerUpdateRunnable = () -> onUpdateTime();

        // Get player instance
        if (!isInEditMode())
        {
            m_player = SuperpoweredAudioPlayer.getInstance(context);
        }
    }

    private void onButtonPlayPressed(MsgDataAudio msgDataAudio, SuperpoweredAudioPlayer.Listener parentReference)
    {
        // Player currently playing?
        if (m_isPlaying)
        {
            m_player.stopPlayback();
        }
        else
        {
            // Notify current player about change
            if (m_player.getStatus() == SuperpoweredAudioPlayer.Status.PLAYING)
            {
                m_player.abortPlayback();
            }

            // Check if file available
            String fileName = msgDataAudio.getOutOfBandFileLocal();

            File file = StorageHelper.getOutOfBandFile(m_context, fileName);

            if ((file != null) && file.exists())
            {
                // Reuse file? Otherwise, reopen
                if (!m_player.isFileLoaded(file.getPath()))
                {
                    m_player.openFile(file.getPath());
                    m_player.setAudioEffect(msgDataAudio.getEffect());
                }

                // Start playback
                m_player.setListener(parentReference);

                m_player.startPlayback();
            }
            else
            {
                MessageDialog.showError(m_context, R.string.audio_not_available_error);
            }
        }
    }

    private void onUpdateTime()
    {
        // Update time
        setTimeLabel(m_player.getPositionSeconds());

        // Restart handler
        m_timerUpdateHandler.postDelayed(m_timerUpdateRunnable, UPDATE_INTERVAL_MS);
    }

    private void setTimeLabel(float duration)
    {
        // Rounds to the nearest second: 59.6 becomes 60 and shows as 1:00, while 0.4 shows as
        // 0:00.
        int time = (int) (duration + 0.5);

        int minutes = time / 60;
        int seconds = time % 60;

        m_textViewTime.setText(String.format(Locale.getDefault(), "%d:%02d", minutes, seconds));
    }
}
