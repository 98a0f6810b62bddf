/*
 * Reads a video element from an XMPP pull parser into the message extension's video part. It takes
 * the length attribute from the opening tag, then the text of a nested video_ref element, and
 * stops at the closing video tag.
 */
package ch.elletia.ajoy.xmpp.provider;

import ch.elletia.ajoy.xmpp.extension.AJoyMessageExtension;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Helper class to parse video part in xmpp messages
 */
abstract class VideoElementProvider extends AudioElementProvider
{
	void parseVideo(XmlPullParser parser, AJoyMessageExtension aJoyMessage) throws XmlPullParserException, IOException
	{
		if(parser.getEventType() == XmlPullParser.START_TAG)
		{
			if(parser.getName().equals("video"))
			{
				// Length
				String length = parser.getAttributeValue(null, "length");
				aJoyMessage.getVideo().setLength(getLongNumber(length));
			}
		}

		boolean done = false;
		// The loop leaves the parser on the closing video tag; any nested element other than
		// video_ref is stepped over without being read.
		while (!done)
		{
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG)
			{
				if (parser.getName().equals("video_ref"))
				{
					aJoyMessage.getVideo().setReference(parseElementText(parser, "video_ref"));
				}
			}
			else if (eventType == XmlPullParser.END_TAG)
			{
				if (parser.getName().equals("video"))
				{
					done = true;
				}
			}
		}
	}
}
