/*
 * Reads an "options" child element, taking the cover1 attribute of a package element as the
 * message's package cover number and stopping at the options end tag.
 */
package ch.elletia.ajoy.xmpp.provider;

import ch.elletia.ajoy.xmpp.extension.AJoyMessageExtension;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

abstract class OptionsElementProvider extends BaseElementProvider {

    /**
     * Reads no attributes from options itself; the parser is on the options start tag on entry,
     * and the first next() moves into its content.
     */
    void parseOptions(XmlPullParser parser, AJoyMessageExtension ae)
            throws XmlPullParserException, IOException {

        boolean done = false;
        while (!done) {
            int eventType = parser.next();

            switch (eventType) {
                case XmlPullParser.START_TAG: {
                    // With several package elements the last one wins; a missing or non-numeric
                    // cover1 gives 0.
                    if (parser.getName().equals("package")) {
                        String num = parser.getAttributeValue(null, "cover1");
                        ae.getOptions().setPackageCover(getIntegerNumber(num));
                    }
                    break;
                }
                case XmlPullParser.END_TAG: {
                    if (parser.getName().equals("options")) {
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
