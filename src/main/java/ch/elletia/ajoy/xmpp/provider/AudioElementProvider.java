/*
 * Parses an "audio" child of the ajoy element into the message's audio extension. Its length and
 * duration attributes are read first, then a reference and an effect name from child elements.
 * parseAudio is entered with the parser on the audio start tag and returns once the matching end
 * tag has been read.
 */
package ch.elletia.ajoy.xmpp.provider;

import ch.elletia.ajoy.msgdata.MsgDataAudio;
import ch.elletia.ajoy.xmpp.extension.AJoyMessageExtension;
import ch.elletia.ajoy.xmpp.extension.AudioExtension;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

abstract class AudioElementProvider extends ImageElementProvider {

    void parseAudio(XmlPullParser parser, AJoyMessageExtension ae)
            throws XmlPullParserException, IOException {
        
        // attributes 'length' and 'duration'
        if (parser.getEventType() == XmlPullParser.START_TAG
                && parser.getName().equals("audio")) {
            // Values are written straight into the object returned by ae.getAudio(); a missing or
            // malformed length gives 0 and duration gives 0f.
            AudioExtension ai = ae.getAudio();
            ai.setLength(getLongNumber(parser.getAttributeValue(null, "length")));
            ai.setDuration(getFloatNumber(parser.getAttributeValue(null, "duration")));
        }

        boolean done = false;
        while (!done) {
            // Other child elements and text are ignored; a repeated audio_ref or effect overwrites
            // the earlier value.
            int eventType = parser.next();

            switch (eventType) {
                case XmlPullParser.START_TAG: {
                    if (parser.getName().equals("audio_ref")) {
                        ae.getAudio().setReference(parseElementText(parser, "audio_ref"));
                    }
                    else if (parser.getName().equals("effect")) {
                        // An effect element with no text yields "" from parseElementText, which
                        // maps to NONE.
                        ae.getAudio().setEffect(audioEffectTypeForString(parseElementText(parser, "effect")));
                    }
                    break;
                }
                case XmlPullParser.END_TAG: {
                    if (parser.getName().equals("audio")) {
                        done = true;
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Case-sensitive exact match, since compareTo returns 0 only for equal strings: null or ""
     * gives NONE, "gnome" gives GNOME, and any other text such as "Gnome" or "echo" gives INVALID.
     */
    private MsgDataAudio.AudioEffect audioEffectTypeForString(String effect) {
        MsgDataAudio.AudioEffect at = MsgDataAudio.AudioEffect.INVALID;
        if (effect == null || effect.isEmpty()) {
            at =  MsgDataAudio.AudioEffect.NONE;
        }
        else if (effect.compareTo("express") == 0) {
            at = MsgDataAudio.AudioEffect.EXPRESS;
        }
        else if (effect.compareTo("speedy") == 0) {
            at = MsgDataAudio.AudioEffect.SPEEDY;
        }
        else if (effect.compareTo("snail") == 0) {
            at = MsgDataAudio.AudioEffect.SNAIL;
        }
        else if (effect.compareTo("slowmotion") == 0) {
            at = MsgDataAudio.AudioEffect.SLOW_MOTION;
        }
        else if (effect.compareTo("gnome") == 0) {
            at = MsgDataAudio.AudioEffect.GNOME;
        }
        else if (effect.compareTo("monster") == 0) {
            at = MsgDataAudio.AudioEffect.MONSTER;
        }
        else if (effect.compareTo("canyon") == 0) {
            at = MsgDataAudio.AudioEffect.CANYON;
        }
        else if (effect.compareTo("cave") == 0) {
            at = MsgDataAudio.AudioEffect.CAVE;
        }
        return at;
    }
}
