/*
 * Parses an "image" child element into the message's image extension. It reads the length
 * attribute and the text of an image_ref child, then returns once the image end tag has been read.
 */
package ch.elletia.ajoy.xmpp.provider;

import ch.elletia.ajoy.xmpp.extension.AJoyMessageExtension;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

abstract class ImageElementProvider extends EventElementProvider {

    void parseImage(XmlPullParser parser, AJoyMessageExtension ae)
            throws XmlPullParserException, IOException {

        // attribute 'length'
        if (parser.getEventType() == XmlPullParser.START_TAG
                && parser.getName().equals("image")) {
            String num = parser.getAttributeValue(null, "length");
            // A missing or non-numeric length is stored as 0.
            ae.getImage().setLength(getLongNumber(num));
        }

        boolean done = false;
        while (!done) {
            int eventType = parser.next();

            switch (eventType) {
                case XmlPullParser.START_TAG: {
                    // Other children are ignored; a repeated image_ref overwrites the earlier
                    // reference.
                    if (parser.getName().equals("image_ref")) {
                        ae.getImage().setReference(parseElementText(parser, "image_ref"));
                    }
                    break;
                }
                case XmlPullParser.END_TAG: {
                    if (parser.getName().equals("image")) {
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
}
