/*
 * Shared helpers for the XML element parsers in the provider chain: reading an element's text and
 * turning attribute or text strings into numbers. The number helpers catch every exception, log it
 * and return a fallback, so a malformed value does not abort parsing of the message.
 */
package ch.elletia.ajoy.xmpp.provider;

import android.util.Log;

import java.io.IOException;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

abstract class BaseElementProvider extends ExtensionElementProvider {

    private static final String LOG_TAG = BaseElementProvider.class.getSimpleName();

    /**
     * Must be called right after the start tag of elemName. It consumes events up to the first end
     * tag with that name, and if several text events occur the last one wins. When there is no
     * text, for example with an empty element, it logs and returns "".
     */
    String parseElementText(XmlPullParser parser, String elemName)
            throws XmlPullParserException, IOException {

        String content = null;
        boolean done = false;
        while (!done) {
            int eventType = parser.next();

            switch (eventType) {
                case XmlPullParser.TEXT: {
                    content = parser.getText();
                    break;
                }
                case XmlPullParser.END_TAG: {
                    if (parser.getName().equals(elemName)) {
                        done = true;
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
        if (content == null) {
            Log.e(LOG_TAG, "Failed to parse XML element text for tag " + elemName);
            content = "";
        }
        return content;
    }

    /**
     * Null or unparsable input gives 0. "12" gives 12, but " 12" gives 0 because parseInt does not
     * trim.
     */
    int getIntegerNumber(String number) {
        int i = 0;
        try {
            i = Integer.parseInt(number);
        }
        catch (Exception e) {
            Log.e(LOG_TAG, "Failed to parse XML message integer number " + number);
        }
        return i;
    }

    long getLongNumber(String number) {
        long l = 0;
        try {
            l = Long.parseLong(number);
        }
        catch (Exception e) {
            Log.e(LOG_TAG, "Failed to parse XML message long number " + number);
        }
        return l;
    }

    /**
     * Float.parseFloat trims surrounding whitespace, so " 1.5" gives 1.5f; null throws inside the
     * try and gives 0.
     */
    float getFloatNumber(String number) {
        float f = 0;
        try {
            f = Float.parseFloat(number);
        }
        catch (Exception e) {
            Log.e(LOG_TAG, "Failed to parse XML message float number " + number);
        }
        return f;
    }

    /**
     * Splits on commas, so "3,1,2" gives {3,1,2}. Null input returns null. A bad entry stops the
     * loop but keeps the already allocated array, so "3,x,2" gives {3,0,0}, and "3, 1" gives {3,0}
     * because " 1" is not trimmed.
     */
    int[] getIntegerArray(String numbers) {
        int[] i = null;
        try {
            String[] strNum = numbers.split(",");
            i = new int[strNum.length];
            int idx = 0;
            for (String p: strNum) {
                i[idx++] = Integer.parseInt(p);
            }
        }
        catch (Exception e) {
            Log.e(LOG_TAG, "Failed to parse XML message number array" + numbers);
        }
        return i;
    }
}
