/*
 * Wraps a native player library as a process-wide singleton, with status tracking and sound
 * effects. The first getInstance call reads the device output sample rate and buffer size, with
 * fallback values, and initialises the native player. Callers use openFile, then startPlayback,
 * then stopPlayback or abortPlayback; each step updates m_status and notifies the listener. While
 * playing, a Handler polls every 200 ms and reports END_OF_FILE once native playback stops on its
 * own. The chosen effect's tempo is kept, so the time getters scale native durations to what is
 * heard.
 */
package ch.elletia.ajoy.common;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import ch.elletia.ajoy.msgdata.MsgDataAudio;

public class SuperpoweredAudioPlayer {

    //region TYPE DEFINITIONS

    public enum Status
    {
        /**
         * getValue exposes a fixed integer for each state, 0 to 5.
         */
        INITIALIZED(0),
        LOADED(1),
        PLAYING(2),
        STOPPED(3),
        ABORTED(4),
        END_OF_FILE(5);

        private final int type;

        private Status(int newType){ type = newType; }

        public int getValue(){ return type; }
    }


    public interface Listener
    {
        /**
         * Called synchronously from setStatus; END_OF_FILE arrives from the poll runnable on the
         * Handler's thread.
         */
        public void onStatusChanged(Status status);
    }

    //endregion


    //region ATTRIBUTES

    private static final int DEFAULT_SAMPLE_RATE = 11025;
    /**
     * Fallbacks used below API 17 or when parsing fails. If only the buffer size fails to parse,
     * the device sample rate is still kept.
     */
    private static final int DEFAULT_BUFFER_SIZE = 512;
    private static final int POLL_INTERVAL_MS = 200;

    private final static String LOG_TAG = "SuperpoweredAudioPlayer";

    /**
     * Created on the first getInstance call; only that first Context is ever used.
     */
    private static SuperpoweredAudioPlayer m_instance = null;

    private Listener m_listener = null;
    private Status  m_status = Status.INITIALIZED;

    /**
     * A Handler built with no Looper argument binds to the constructing thread's Looper, so the
     * first getInstance call must come from a Looper thread.
     */
    private final Handler m_timerPollHandler;
    private final Runnable m_timerPollRunnable;

    private String  m_audioFile = null;
    /**
     * Current playback speed factor; it divides every duration reported.
     */
    private float   m_tempo     = 1.0f;


    static
    {
        // Loads the native library before any native method can be called.
        System.loadLibrary("SuperpoweredPlayer");
    }

    //endregion


    //region INITIALIZATION

    public static SuperpoweredAudioPlayer getInstance(Context context)
    {
        if (m_instance == null)
        {
            m_instance = new SuperpoweredAudioPlayer(context);
        }
        return m_instance;
    }


    private SuperpoweredAudioPlayer(Context context)
    {
        int nSampleRate = DEFAULT_SAMPLE_RATE;
        int nBufferSize = DEFAULT_BUFFER_SIZE;

        // The output properties exist only from API 17.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            String sSampleRate = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            String sBufferSize = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
            try
            {
                // getProperty may return null, and parseInt(null) also throws
                // NumberFormatException, so the catch covers it.
                nSampleRate = Integer.parseInt(sSampleRate);
                nBufferSize = Integer.parseInt(sBufferSize);
            }
            catch (NumberFormatException ex)
            {
                Log.e(LOG_TAG, "Failed to get the device specific sample rate and buffer size - ", ex);
            }
        }

        // Initialize player
        SuperpoweredPlayer(nSampleRate, nBufferSize);

        // Initialize timer
        m_timerPollHandler = new Handler();
        m_timerPollRunnable = new Runnable() {
            public void run() {

                // Reschedules itself while playing. stopPlayback and abortPlayback remove it
                // first, so END_OF_FILE is sent only when playback ends on its own.
                if (isPlaying())
                {
                    // Continue polling
                    m_timerPollHandler.postDelayed(this, POLL_INTERVAL_MS);
                }
                else
                {
                    // Timer not needed anymore
                    m_timerPollHandler.removeCallbacks(m_timerPollRunnable);

                    // Playback has ended, report end of file
                    setStatus(Status.END_OF_FILE);
                }
            }
        };
    }

    //endregion


    //region SETTER+GETTER

    public void setListener(Listener listener)
    {
        m_listener = listener;
    }


    public boolean isPlaybackActive()
    {
        return isPlaying();
    }

    public Status getStatus()
    {
        return m_status;
    }


    public boolean isFileLoaded(String audioFileName)
    {
        // A null file name or nothing loaded gives false.
        return ((m_audioFile != null) && (m_audioFile.equals(audioFileName)));
    }



    public void openFile(String sAudiofile)
    {
        m_audioFile = sAudiofile;
        open(sAudiofile);
        // Native open returns nothing, so LOADED is reported whatever happens inside it.
        setStatus(Status.LOADED);
    }


    public boolean startPlayback()
    {
        boolean bSuccess = start();
        if (bSuccess)
        {
            // Status and polling change only when native start succeeds.
            setStatus(Status.PLAYING);

            // Start the timer to poll for eof
            m_timerPollHandler.postDelayed(m_timerPollRunnable, POLL_INTERVAL_MS);
        }

        return  bSuccess;
    }

    public void stopPlayback()
    {
        stop();
        setStatus(Status.STOPPED);

        // Stop the timer
        m_timerPollHandler.removeCallbacks(m_timerPollRunnable);
    }

    public void abortPlayback()
    {
        stop();
        // Same as stopPlayback, but reports ABORTED.
        setStatus(Status.ABORTED);

        // Stop the timer
        m_timerPollHandler.removeCallbacks(m_timerPollRunnable);
    }


    public void setAudioEffect(MsgDataAudio.AudioEffect effect)
    {
        // First reset all effects
        resetAudioEffects();

        // Effects reset first so they never stack. An effect not named in the switch leaves
        // everything off, with tempo 1.0.
        m_tempo = getTempoForEffect(effect);

        // Now enable audioeffect
        switch (effect)
        {
            case EXPRESS:
            case SNAIL:
            case SLOW_MOTION:
                setTempo(true, m_tempo);
                break;
            case SPEEDY:
                setTempo(true, m_tempo);
                setPitchShift(true, 2);
                break;
            case GNOME:
                setPitchShift(true, 8);
                break;
            case MONSTER:
                setPitchShift(true, -6);
                break;
            case CANYON:
                setEcho(true, 0.7f);
                break;
            case CAVE:
                setReverb(true, 0.75f);
                break;
        }
    }


    public static float getEffectDuration(float secondsNormal, MsgDataAudio.AudioEffect effect)
    {
        float tempo = getTempoForEffect(effect);
        // Example: 10 s with SNAIL (0.5) lasts 20 s; with SPEEDY (2.3) about 4.35 s.
        return (secondsNormal / tempo);
    }



    /**
     * Example: 9000 ms at EXPRESS 1.8 gives 5000 ms, so 5 s.
     */
    public float getDurationSeconds()
    {
        // Correct value according to tempo
        return ((float)getDurationMs() / m_tempo) / 1000f;
    }
    /**
     * The percentage is used as a 0..1 fraction of the scaled length: 0.4 of 5 s gives 2 s.
     */
    public float getPositionSeconds()
    {
        // Correct value according to tempo
        return ((float)getDurationMs() / m_tempo) * getPositionPercent() / 1000f;
    }
    public float getRemainingSeconds()
    {
        // Correct value according to tempo
        return ((float)getDurationMs() / m_tempo) * (1 - getPositionPercent()) / 1000f;
    }

    //endregion



    //region HELPER-METHODS


    private void setStatus(Status status)
    {
        // Listener callbacks run on the caller's thread.
        m_status = status;
        if (m_listener != null)
        {
            m_listener.onStatusChanged(status);
        }
    }


    private void resetAudioEffects()
    {
        setTempo(false, 1.0f);
        setPitchShift(false, 0);
        setEcho(false, 0.0f);
        setReverb(false, 0.0f);
    }


    /**
     * Tempo above 1 plays faster and shortens durations; effects without a tempo change get 1.0.
     */
    private static float getTempoForEffect(MsgDataAudio.AudioEffect effect)
    {
        switch (effect)
        {
            case SPEEDY:
                return 2.3f;
            case SNAIL:
                return 0.5f;
            case EXPRESS:
                return 1.8f;
            case SLOW_MOTION:
                return 0.3f;
            default:
                return 1.0f;
        }
    }

    //endregion



    // SUPERPOWERED NATIVE METHODS

    private native void SuperpoweredPlayer(int samplerate, int buffersize);

    /**
     * Implemented in the loaded native library; names and signatures must match its exports.
     */
    private native void open(String path);
    private native boolean start();
    private native void stop();

    private native boolean isPlaying();
    private native int getDurationMs();
    private native float getPositionPercent();

    // Audio Fx Native Methods
    private native void setEcho(boolean bEnable, float wetdry);
    private native void setPitchShift(boolean bEnable, int semitones);
    private native void setTempo(boolean bEnable, float tempo);
    private native void setReverb(boolean bEnable, float wetdry);


}
