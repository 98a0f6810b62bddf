/*
 * Parses the custom "ajoy" extension element of an XMPP message into an AJoyMessageExtension. The
 * root's attributes are read first. A pull loop then walks the child events and hands each known
 * child element to a parse helper inherited through the provider class chain. Each helper consumes
 * events up to its own end tag before control comes back here, and the loop stops at the closing
 * ajoy tag.
 */
package ch.elletia.ajoy.xmpp.provider;

import android.util.Log;

import ch.elletia.ajoy.storage.DbMessage;
import ch.elletia.ajoy.xmpp.extension.AJoyMessageExtension;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AJoyMessageProvider extends PuzzleElementProvider {
    
    static private final String LOG_TAG = AJoyMessageProvider.class.getSimpleName();
    
    public AJoyMessageProvider() {
    }

    @Override
    public AJoyMessageExtension parse(XmlPullParser parser, int initialDepth)
            throws XmlPullParserException, IOException {
        
        // Created before any parsing so the helpers can fill it in place; it is returned even when
        // no attributes or children were found.
        AJoyMessageExtension ae = new AJoyMessageExtension();
        
        // attributes 'version', 'content', 'group_key' and 'group_name'
        if (parser.getEventType() == XmlPullParser.START_TAG
                && parser.getName().equals("ajoy")) {
            // A missing or non-numeric version becomes 0 through getIntegerNumber, while missing
            // group attributes stay null.
            ae.setVersion(getIntegerNumber(parser.getAttributeValue(null, "version")));
            // A missing content attribute maps to INVALID and an unrecognised one to INCOMPATIBLE.
            ae.setContentType(getContentType(parser.getAttributeValue(null, "content")));
            ae.setGroupKey(parser.getAttributeValue(null, "group_key"));
            ae.setGroupName(parser.getAttributeValue(null, "group_name"));
        }

        boolean done = false;
        while (!done) {
            // Each call advances one event. The helpers below consume their whole element, so when
            // one returns, the parser sits on that element's end tag and this call moves past it.
            int eventType = parser.next();

            switch (eventType) {
                case XmlPullParser.START_TAG: {
                    // Names not listed here fall through with no action, so unknown children are
                    // skipped event by event.
                    switch (parser.getName()) {
                        case "out_of_band":
                            ae.setOutOfBand(parseElementText(parser, "out_of_band"));
                            break;
                        case "options":
                            parseOptions(parser, ae);
                            break;
                        case "audio":
                            parseAudio(parser, ae);
                            break;
                        case "image":
                            parseImage(parser, ae);
                            break;
                        case "video":
                            parseVideo(parser, ae);
                            break;
                        case "event":
                            parseEvent(parser, ae);
                            break;
                        case "puzzle":
                            parsePuzzle(parser, ae);
                            break;
                    }
                    break;
                }
                case XmlPullParser.END_TAG: {
                    // Only the ajoy end tag ends the loop; end tags of other elements are passed
                    // over.
                    if (parser.getName().equals("ajoy")) {
                        done = true;
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }

        return ae;
    }

    /**
     * Maps the content attribute with case-sensitive equality, for example "image" to IMAGE,
     * "Image" to INCOMPATIBLE (logged) and null to INVALID (not logged).
     */
    private DbMessage.ContentType getContentType(String content) {
        DbMessage.ContentType ct = DbMessage.ContentType.UNDEFINED;
        if (content == null) {
            ct = DbMessage.ContentType.INVALID;
        }
        else if (content.equals("plain")) {
            ct = DbMessage.ContentType.PLAIN;
        }
        else if (content.equals("text")) {
            ct = DbMessage.ContentType.TEXT;
        }
        else if (content.equals("image")) {
            ct = DbMessage.ContentType.IMAGE;
        }
        else if (content.equals("audio")) {
            ct = DbMessage.ContentType.AUDIO;
        }
        else if (content.equals("video")) {
            ct = DbMessage.ContentType.VIDEO;
        }
        else if (content.equals("banner")) {
            ct = DbMessage.ContentType.BANNER;
        }
        else if (content.equals("puzzle")) {
            ct = DbMessage.ContentType.PUZZLE;
        }
        else if (content.equals("event")) {
            ct = DbMessage.ContentType.EVENT;
        }
        // UNDEFINED here only means no branch matched, so the null case, already set to INVALID,
        // is neither changed nor logged.
        if (ct == DbMessage.ContentType.UNDEFINED) {
            ct = DbMessage.ContentType.INCOMPATIBLE;
            Log.e(LOG_TAG, "Failed to parse XML message content type " + content);
        }
        return ct;
    }
}
