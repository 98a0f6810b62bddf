/*
 * Carries an audio message in three forms: a local recording, a received XMPP message and a stored
 * DbMessage, and each form has its own constructor. Every constructor ends in validateAudioData,
 * which marks the message INVALID when length is zero or the effect is INVALID. The outgoing
 * conversions extend the base XMPP and DB forms with length, duration and effect. For storage,
 * generateContentData serializes a map that the DbMessage constructor reads back under the same
 * keys.
 */
package ch.elletia.ajoy.msgdata;

import android.content.Context;
import android.net.Uri;

import ch.elletia.ajoy.R;
import ch.elletia.ajoy.storage.ContentSerializer;
import ch.elletia.ajoy.storage.DbMessage;
import ch.elletia.ajoy.storage.DbMessage.ContentType;
import ch.elletia.ajoy.utilities.StorageHelper;
import ch.elletia.ajoy.xmpp.XMPPMessage;

import java.util.HashMap;

public class MsgDataAudio extends MsgData {
    /**
     * File size reported by StorageHelper.getFileSize, or the value received or stored; zero makes
     * the message invalid.
     */
    private long length;
    private float duration;
    private AudioEffect effect;

    /**
     * The numeric values are what gets serialized and sent. getType maps any number without a
     * match to INVALID, for example 9 gives INVALID, which then invalidates the message.
     */
    public enum AudioEffect {
        INVALID             (-1),
        NONE                (0),  // normal audio without effect
        EXPRESS      (1),
        SPEEDY       (2),
        SNAIL        (3),
        SLOW_MOTION  (4),
        GNOME        (5),
        MONSTER      (6),
        CANYON       (7),
        CAVE         (8);

        private final int type;

        AudioEffect(int type) {
            this.type = type;
        }

        public int getValue() {
            return type;
        }

        public static AudioEffect getType(int value) {
            for (AudioEffect t: AudioEffect.values()) {
                if (t.getValue() == value) return t;
            }
            return INVALID;
        }
    }

    /*
     * Creates the message from a local audio file
     */
    public MsgDataAudio(Context context, Uri localAudioFile, float duration, AudioEffect effect) {
        super(ContentType.AUDIO);
        this.length = StorageHelper.getFileSize(context, localAudioFile);
        // If the size is not positive, the three file references stay null. A size of exactly zero
        // also makes validation set the type to INVALID.
        if (this.length > 0) {
            setOutOfBandFileSource(localAudioFile);
            setOutOfBandFileLocal(StorageHelper.createLocalOutOfBandFileName(context, localAudioFile));
            setOutOfBandFileServer(StorageHelper.createServerOutOfBandFileName(context, localAudioFile));
        }
        this.duration = duration;
        this.effect = effect;
        validateAudioData();
    }

    /*
     * Creates the message from a received XMPP message
     */
    public MsgDataAudio(XMPPMessage xmppMessage) {
        super(ContentType.AUDIO, xmppMessage.getExtension().getVersion());
        String serverFileURL = xmppMessage.getExtension().getOutOfBand();
        setOutOfBandFileServer(serverFileURL);
        // The received message carries no local path, so the local file name is derived from the
        // server URL.
        setOutOfBandFileLocal(StorageHelper.createLocalOutOfBandFileName(serverFileURL));
        this.length = xmppMessage.getExtension().getAudio().getLength();
        this.duration = xmppMessage.getExtension().getAudio().getDuration();
        this.effect = xmppMessage.getExtension().getAudio().getEffect();
        validateAudioData();
    }

    /*
     * Creates the message from a stored DbMessage
     */
    public MsgDataAudio(DbMessage dbMessage) {
        super(ContentType.AUDIO, dbMessage.getVersion());
        // The local path comes from the stored row itself. Server name, length, duration and
        // effect come from the serialized content map.
        setOutOfBandFileLocal(dbMessage.getOutOfBandFile());
        byte[] contentData = dbMessage.getContentData();
        if (contentData != null) {
            HashMap<String, Object> hashMap = ContentSerializer.getInstance().deserialize(contentData);
            if (hashMap != null) {
                setOutOfBandFileServer((String)    hashMap.get("outOfBandFileServer"));
                Long lengthWrapper = (Long) hashMap.get("length");
                // Missing keys default to 0. A missing length therefore gives INVALID, while a
                // missing effect gives 0, which is NONE. Null content data or an unreadable map
                // leaves length at 0, so validation marks the message INVALID.
                this.length = lengthWrapper != null ? lengthWrapper : 0;
                Float durationWrapper = (Float) hashMap.get("duration");
                this.duration = durationWrapper != null ? durationWrapper : 0;
                Integer effectWrapper = (Integer) hashMap.get("effect");
                this.effect = AudioEffect.getType(effectWrapper != null ? effectWrapper : 0);
            }
        }
        validateAudioData();
    }

    /*
     * Implement data conversion for XmppMessage and DbMessage
     */
    @Override
    public XMPPMessage createXmppMessage(Context context) {
        XMPPMessage xmppMessage = super.createXmppMessage(context);
        // The body holds only a localized placeholder; the audio itself is referenced by the
        // out-of-band element that the base method set.
        String description = context.getString(R.string.placeholder_audio);
        xmppMessage.getBase().setBody(description);
        xmppMessage.getExtension().getAudio().setLength(this.length);
        xmppMessage.getExtension().getAudio().setDuration(this.duration);
        xmppMessage.getExtension().getAudio().setEffect(this.effect);
        return xmppMessage;
    }

    @Override
    public DbMessage createDbMessage(Context context, long chatId) {
        DbMessage dbMessage = super.createDbMessage(context, chatId);
        dbMessage.setContentData(generateContentData());
        // Thumbnail creation depends on the completion flag inherited from MsgData.
        dbMessage.createThumbnailData(context, isCompleted());
        return dbMessage;
    }

    /*
     * Create HashMap with audio message data and serialize that into a byte array
     */
    @Override
    public byte[] generateContentData(){
        // Keys must match those read by the DbMessage constructor. Autoboxing stores length as
        // Long, duration as Float and effect as Integer, which fit the casts used there.
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("outOfBandFileServer", getOutOfBandFileServer());
        hashMap.put("length", length);
        hashMap.put("duration", duration);
        hashMap.put("effect", effect.getValue());
        return ContentSerializer.getInstance().serialize(hashMap);
    }

    public long getLength() {
        return length;
    }

    public float getDuration() {
        return duration;
    }

    public AudioEffect getEffect() {
        return effect;
    }

    /**
     * Maps each effect to its drawable; NONE, INVALID and any other unmatched value fall through
     * to the tone icon.
     */
    public static int getAudioEffectResourceId( AudioEffect audioEffect) {
        int audioEffectId;
        switch(audioEffect) {
            case EXPRESS: audioEffectId = R.drawable.runner;
                break;
            case SPEEDY: audioEffectId = R.drawable.mouse;
                break;
            case SNAIL: audioEffectId = R.drawable.snail;
                break;
            case SLOW_MOTION: audioEffectId = R.drawable.video;
                break;
            case GNOME: audioEffectId = R.drawable.dwarf;
                break;
            case MONSTER: audioEffectId = R.drawable.monster;
                break;
            case CANYON: audioEffectId = R.drawable.canyon;
                break;
            case CAVE: audioEffectId = R.drawable.cave;
                break;
            default:
                audioEffectId = R.drawable.tone;
        }
        return audioEffectId;
    }


    /*
     * Ensure that important data has been transferred correctly
     */
    private void validateAudioData() {
        // Only length and effect are checked, so any duration value, including zero, passes.
        boolean areMembersValid = length != 0 &&
                                  effect != AudioEffect.INVALID;

        if (!areMembersValid) setContentType(ContentType.INVALID);
    }
}
