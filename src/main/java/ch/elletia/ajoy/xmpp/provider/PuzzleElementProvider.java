/*
 * Parses a "puzzle" child into the message's puzzle extension: a length attribute, an image
 * reference, a comma-separated order and a grid number. It sits directly beneath the root
 * provider, which extends it, and, like the other parse helpers, it returns on the puzzle end tag.
 */
package ch.elletia.ajoy.xmpp.provider;

import ch.elletia.ajoy.xmpp.extension.AJoyMessageExtension;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

abstract class PuzzleElementProvider extends VideoElementProvider {

    void parsePuzzle(XmlPullParser parser, AJoyMessageExtension ae)
            throws XmlPullParserException, IOException {

        // attribute 'length'
        if (parser.getEventType() == XmlPullParser.START_TAG
                && parser.getName().equals("puzzle")) {
            String num = parser.getAttributeValue(null, "length");
            ae.getPuzzle().setLength(getLongNumber(num));
        }

        boolean done = false;
        while (!done) {
            int eventType = parser.next();

            switch (eventType) {
                case XmlPullParser.START_TAG: {
                    switch (parser.getName()) {
                        case "image_ref":
                            // Uses the same element name as inside image, but the value is stored
                            // on the puzzle.
                            ae.getPuzzle().setReference(parseElementText(parser, "image_ref"));
                            break;
                        case "order":
                            String order = parseElementText(parser, "order");
                            // "2,0,1" gives {2,0,1}. An empty element yields "", which splits into
                            // one empty entry that fails to parse, giving {0}.
                            ae.getPuzzle().setOrder(getIntegerArray(order));
                            break;
                        case "grid":
                            String grid = parseElementText(parser, "grid");
                            // A missing or non-numeric grid gives 0.
                            ae.getPuzzle().setGrid(getIntegerNumber(grid));
                            break;
                    }
                    break;
                }
                case XmlPullParser.END_TAG: {
                    if (parser.getName().equals("puzzle")) {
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
