/*
 * Holds the audio payload of an ajoy message: a length, a duration, a sound effect and an optional
 * reference. `toXML` renders it as an `<audio>` element with `length` and `duration` attributes,
 * an `<audio_ref>` child only when a reference is set, and an `<effect>` child that is always
 * present. The copy constructor copies all four fields value by value.
 */
package ch.elletia.ajoy.xmpp.extension;

import ch.elletia.ajoy.msgdata.MsgDataAudio;

import java.util.Locale;

import org.jivesoftware.smack.util.StringUtils;

public class AudioExtension
{
    private long            length;
    private float           duration;
    private MsgDataAudio.AudioEffect effect;
    private String          reference;

    public AudioExtension()
    {
        this.length = 0;
        this.duration = 0.0f;
        this.effect = MsgDataAudio.AudioEffect.INVALID;
        // A null reference means no `<audio_ref>` element is written.
        this.reference  = null;
    }

    public AudioExtension(AudioExtension other)
    {
        this.length     = other.getLength();
        this.duration   = other.getDuration();
        this.effect     = other.getEffect();
        this.reference  = other.getReference();
    }

    public long getLength()
    {
        return length;
    }

    public void setLength(long length)
    {
        this.length = length;
    }

    public float getDuration()
    {
        return duration;
    }

    public void setDuration(float duration)
    {
        this.duration = duration;
    }

    public MsgDataAudio.AudioEffect getEffect()
    {
        return effect;
    }

    public void setEffect(MsgDataAudio.AudioEffect effect)
    {
        this.effect = effect;
    }

    public String getReference()
    {
        return reference;
    }

    public void setReference(String reference)
    {
        this.reference = reference;
    }

    public String toXML()
    {
        //<audio>
        //  <audio_ref/>
        //  <effect/>
        //</audio>

        StringBuilder xml = new StringBuilder();

        // `Locale.ENGLISH` forces a dot as the decimal separator whatever the device locale is,
        // and three decimals are always written. For example, 2.5f becomes "2.500" and 0 becomes
        // "0.000".
        String durStr =
                String.format(Locale.ENGLISH,"%.3f", this.duration);

        xml.append("<audio length=\"");
        xml.append(this.length);
        xml.append("\" ");
        xml.append("duration=\"");
        xml.append(durStr);
        xml.append("\">");

        if (null != this.reference) {
            xml.append("<audio_ref>");
            xml.append(StringUtils.escapeForXml(this.reference));
            xml.append("</audio_ref>");
        }

        // The effect element is written even for the default INVALID effect, which produces
        // `<effect></effect>`.
        xml.append("<effect>");
        xml.append(audioEffectStringForType(this.effect));
        xml.append("</effect>");

        xml.append("</audio>");

        return xml.toString();
    }

    /**
     * The wire names are lower case; SLOW_MOTION becomes "slowmotion" with no underscore. INVALID
     * and unlisted values give "".
     */
    private String audioEffectStringForType(MsgDataAudio.AudioEffect audioEffect)
    {
        switch (audioEffect) {
            case EXPRESS:
                return "express";
            case SPEEDY:
                return "speedy";
            case SNAIL:
                return "snail";
            case SLOW_MOTION:
                return "slowmotion";
            case GNOME:
                return "gnome";
            case MONSTER:
                return "monster";
            case CANYON:
                return "canyon";
            case CAVE:
                return "cave";
        }
        return "";
    }
}
