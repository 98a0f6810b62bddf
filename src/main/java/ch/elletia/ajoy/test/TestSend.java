/*
 * Sends a numbered plain-text message to one chat every 15 seconds through the XMPP service
 * connection and plays a sound after each send, until stopped. start sets the chat, resets the
 * count to 1, posts the first run one interval later, keeps the screen on and turns off sensor
 * rotation. Each run reposts itself on the same Handler, and stop removes the pending run, clears
 * the screen flag and restores the orientation saved by start.
 */
package ch.elletia.ajoy.test;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import ch.elletia.ajoy.msgdata.MsgDataPlain;
import ch.elletia.ajoy.utilities.SoundHelper;
import ch.elletia.ajoy.xmpp.service.XmppServiceConnection;

public class TestSend
{
    private static final String LOG_TAG = TestSend.class.getSimpleName();

    /**
     * Delay in milliseconds before the first send and between later sends.
     */
    private static final long SEND_INTERVAL = 15000L;

    private final Activity m_activity;
    private final Handler m_timerHandler;
    private final Runnable m_timerRunnable;
    private final XmppServiceConnection m_serviceConnection;
    private final SoundHelper m_soundSent;

    private int m_orientation;
    private long m_chatId = 0;
    private int m_testNumber = 0;

    public TestSend(final Activity activity, final SoundHelper soundSent, final XmppServiceConnection serviceConnection)
    {
        m_activity = activity;
        m_soundSent = soundSent;
        // Bound to the Looper of the constructing thread, so every run executes on that thread.
        m_timerHandler = new Handler();
        m_timerRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // Post-increment sends the current number and then advances it, so after start the
                // texts go 1, 2, 3 and so on.
                final String infoText = String.valueOf(m_testNumber++);
                final MsgDataPlain msgDataPlain = new MsgDataPlain(infoText);

                // The field is assigned after this runnable is built, but it is only read when a
                // run executes, after the constructor has finished.
                if (m_serviceConnection != null)
                {
                    m_serviceConnection.sendMessage(null, msgDataPlain, m_chatId, null);
                    Log.i(LOG_TAG, "Sent test message: " + infoText);
                    m_soundSent.play();
                }
                // Reposted even when nothing was sent, so the timer keeps ticking until stop
                // removes it.
                m_timerHandler.postDelayed(m_timerRunnable, SEND_INTERVAL);
            }
        };
        m_serviceConnection = serviceConnection;
    }

    public void start(final long chatId)
    {
        m_chatId = chatId;
        m_testNumber = 1;
        m_timerHandler.postDelayed(m_timerRunnable, SEND_INTERVAL);
        if (m_activity != null)
        {
            m_activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Saved so that stop can put back the orientation that was requested before the test.
            m_orientation = m_activity.getRequestedOrientation();
            m_activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }
    }

    public void stop()
    {
        m_timerHandler.removeCallbacks(m_timerRunnable);
        if (m_activity != null)
        {
            m_activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            m_activity.setRequestedOrientation(m_orientation);
        }
    }
}
