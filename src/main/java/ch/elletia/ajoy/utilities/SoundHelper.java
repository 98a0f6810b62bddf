package ch.elletia.ajoy.utilities;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

/**
 * Plays one preloaded sound resource, scaled to the current media volume.
 */
public class SoundHelper {

    private final Context m_context;
    private final SoundPool m_soundPool;
    private final int m_soundID;

    private boolean m_loaded;

    public SoundHelper(Context context, int resourceID)
    {

        // Use the builder on newer devices, the legacy constructor otherwise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Use AudioAttributes. The media usage plays on the music stream, as the legacy
            // path does and as play() scales the volume.
            AudioAttributes.Builder audioBuilder = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
            // With at most one stream, starting a new play can stop the sound already playing.
            m_soundPool = new SoundPool.Builder()
                    .setMaxStreams(1)
                    .setAudioAttributes(audioBuilder.build())
                    .build();
        } else {
            m_soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        }

        m_context = context;

        // Load the sound resource; it becomes playable once loading completes.
        m_loaded = false;
        // play() reports false until this load callback has fired.
        m_soundPool.setOnLoadCompleteListener((soundPool, sampleId, status) -> m_loaded = true);

        m_soundID = m_soundPool.load(context, resourceID, 1);

    }

    /**
     * Play sound.
     *
     * @return Boolean represents if sound play was successful.
     */
    public boolean play()
    {

        // Getting system audio volume.
        AudioManager audioManager = (AudioManager) m_context.getSystemService(
                Context.AUDIO_SERVICE);
        float currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The volume is a ratio of the current to the maximum music volume. For example, 7 of 15
        // gives about 0.47 for both channels.
        float leftVolume = currentVolume / maxVolume;
        float rightVolume = currentVolume / maxVolume;

        if(m_loaded) {
            // Priority 1, no looping (0) and normal playback rate (1.0).
            m_soundPool.play(m_soundID, leftVolume, rightVolume, 1,
                    0, 1.0f);
        }

        return  m_loaded;
    }

    /**
     * Releases sound pool instance.
     */
    public void release()
    {
        // The pool cannot play again after release.
        m_soundPool.release();
    }

}
