/*
 * Holds a video payload of a length and an optional reference. `toXML` renders it as `<video
 * length="...">` with an escaped `<video_ref>` child only when the reference is non-null. The copy
 * constructor copies both fields.
 */
package ch.elletia.ajoy.xmpp.extension;

import org.jivesoftware.smack.util.StringUtils;

public class VideoExtension
{
    private long            length;
    private String          reference;

    public VideoExtension()
    {
        this.length     = 0;
        // The length is always written and defaults to 0. A null reference gives `<video
        // length="0"></video>`.
        this.reference  = null;
    }

    public VideoExtension(VideoExtension other)
    {
        this.length     = other.getLength();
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
        //<video>
        //  <video_ref/>
        //</video>

        StringBuilder xml = new StringBuilder();

        xml.append("<video length=\"");
        xml.append(this.length);
        xml.append("\">");

        if (null != this.reference) {
            xml.append("<video_ref>");
            xml.append(StringUtils.escapeForXml(this.reference));
            xml.append("</video_ref>");
        }

        xml.append("</video>");

        return xml.toString();
    }
}
