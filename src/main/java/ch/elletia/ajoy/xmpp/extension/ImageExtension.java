/*
 * Holds an image payload of a length and an optional reference. `toXML` renders it as `<image
 * length="...">` with an escaped `<image_ref>` child only when the reference is non-null. The copy
 * constructor copies both fields.
 */
package ch.elletia.ajoy.xmpp.extension;

import org.jivesoftware.smack.util.StringUtils;

public class ImageExtension
{
    private long            length;
    private String          reference;

    public ImageExtension()
    {
        this.length     = 0;
        // The length is always written and defaults to 0. With no reference, the output is `<image
        // length="0"></image>`.
        this.reference  = null;
    }

    public ImageExtension(ImageExtension other)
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
        //<image>
        //  <image_ref/>
        //</image>

        StringBuilder xml = new StringBuilder();

        xml.append("<image length=\"");
        xml.append(this.length);
        xml.append("\">");

        if (null != this.reference) {
            xml.append("<image_ref>");
            xml.append(StringUtils.escapeForXml(this.reference));
            xml.append("</image_ref>");
        }

        xml.append("</image>");

        return xml.toString();
    }
}
