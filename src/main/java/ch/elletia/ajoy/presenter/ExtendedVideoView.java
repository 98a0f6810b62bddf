/*
 * A VideoView that reports each start, pause and seek to a single optional listener, always after
 * the base VideoView has handled the call. With no listener set through setPlayPauseListener, the
 * three overrides act like the plain VideoView.
 */
package ch.elletia.ajoy.presenter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class ExtendedVideoView extends VideoView {

    /* --------------------------------------------------------------------------------------------
    Interfaces
    -------------------------------------------------------------------------------------------- */
    interface PlayPauseListener {
        void onPlay();
        void onPause();
        /**
         * Receives the same millisecond position that was passed to seekTo, unchanged.
         */
        void onSeekTo(int msec);
    }



    /* --------------------------------------------------------------------------------------------
    Members
    -------------------------------------------------------------------------------------------- */

    // Event listener
    private PlayPauseListener m_listener;



    /* --------------------------------------------------------------------------------------------
    Methods
    -------------------------------------------------------------------------------------------- */

    // Constructor
    public ExtendedVideoView(Context context)
    {
        super(context);
    }

    public ExtendedVideoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ExtendedVideoView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }


    //region Listeners
    public void setPlayPauseListener(PlayPauseListener listener){
        // Replaces any earlier listener, since only one is kept; passing null turns the
        // notifications off.
        m_listener = listener;
    }
    //endregion

    @Override
    public void pause() {
        super.pause();
        // The listener is told only after the base pause returns, so it runs once the player has
        // been asked to pause.
        if (m_listener != null) m_listener.onPause();
    }

    @Override
    public void start() {
        super.start();
        // The same order as in pause: the base start runs first, then the listener.
        if (m_listener != null) m_listener.onPlay();
    }

    @Override
    public void seekTo(int msec) {
        super.seekTo(msec);
        if (m_listener != null) m_listener.onSeekTo(msec);
    }

    @Override
    public boolean performClick() {
        // Only delegates to the base class, so click handling is unchanged.
        return super.performClick();
    }
}
