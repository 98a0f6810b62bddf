/*
 * Builds the custom XMPP message element `<ajoy xmlns="elletia:ajoy">` that Smack sends with a
 * Message, and reads it back from a Message through `getExtension`. The element holds a version, a
 * content type, group key and name, out-of-band text and up to six optional child payloads. Each
 * public child getter creates an empty child on first call, so even reading a child through its
 * getter makes that child appear in `toXML` output. The private `has*` checks test presence
 * without creating anything, and `toXML` relies on them to serialize only the children that exist,
 * always in the same order.
 */
package ch.elletia.ajoy.xmpp.extension;

import ch.elletia.ajoy.storage.DbMessage;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;

public class AJoyMessageExtension implements ExtensionElement
{
    /**
     * The lookup key `getExtension` passes to Smack, so it must match the namespace written by
     * `toXML`.
     */
    public static final String NAMESPACE = "elletia:ajoy";
    public static final String ELEMENT = "ajoy";

    private int                 version;
    private DbMessage.ContentType contentType;
    /**
     * These three strings are never null, because the constructors set them to "" and the setters
     * map null to "". `toXML` calls `isEmpty` on them without a null check.
     */
    private String              groupKey;
    private String              groupName;
    private String              outOfBand;
    /**
     * A null child means that payload is left out of the XML entirely; it becomes non-null through
     * its getter or the copy constructor.
     */
    private OptionsExtension    options;
    private EventExtension      event;
    private ImageExtension      image;
    private AudioExtension      audio;
    private VideoExtension      video;
    private PuzzleExtension     puzzle;

    public AJoyMessageExtension()
    {
        this.version = 0;
        this.contentType = DbMessage.ContentType.UNDEFINED;
        this.groupKey = "";
        this.groupName = "";
        this.outOfBand = "";
        this.options = null;
        this.event = null;
        this.image = null;
        this.audio = null;
        this.video = null;
        this.puzzle = null;
    }

    /**
     * Children are copied only when the source has them, tested through the private `has*`
     * methods. Calling the source's getters directly would create empty children on the source,
     * and the copy would then carry them too. Strings are shared, since they are immutable.
     */
    public AJoyMessageExtension(AJoyMessageExtension other)
    {
        this.version = other.getVersion();
        this.contentType = other.getContentType();
        this.groupKey = other.getGroupKey();
        this.groupName = other.getGroupName();
        this.outOfBand = other.getOutOfBand();
        this.options = other.hasOptions() ? new OptionsExtension(other.getOptions()) : null;
        this.event = other.hasEvent() ? new EventExtension(other.getEvent()) : null;
        this.image = other.hasImage() ? new ImageExtension(other.getImage()) : null;
        this.audio = other.hasAudio() ? new AudioExtension(other.getAudio()) : null;
        this.video = other.hasVideo() ? new VideoExtension(other.getVideo()) : null;
        this.puzzle = other.hasPuzzle() ? new PuzzleExtension(other.getPuzzle()) : null;
    }

    /**
     * Smack returns null when the message carries no element in this namespace, so the result is
     * null in that case.
     */
    public static AJoyMessageExtension getExtension(Message msg)
    {
        return (AJoyMessageExtension) msg.getExtension(NAMESPACE);
    }

    @Override
    public String getElementName()
    {
        return ELEMENT;
    }

    @Override
    public String getNamespace()
    {
        return NAMESPACE;
    }

    public int getVersion()
    {
        return version;
    }

    public void setVersion(int version)
    {
        this.version = version;
    }

    public DbMessage.ContentType getContentType()
    {
        return contentType;
    }

    public void setContentType(DbMessage.ContentType contentType)
    {
        this.contentType = contentType;
    }

    public String getGroupKey()
    {
        return groupKey;
    }

    public void setGroupKey(String groupKey)
    {
        // Mapping null to "" keeps the non-null rule on the field, so `toXML` then simply omits
        // the `group_key` attribute.
        this.groupKey = (groupKey == null) ? "" : groupKey;
    }

    public String getGroupName()
    {
        return groupName;
    }

    public void setGroupName(String groupName)
    {
        this.groupName = (groupName == null) ? "" : groupName;
    }

    public String getOutOfBand()
    {
        return outOfBand;
    }

    public void setOutOfBand(String outOfBand)
    {
        this.outOfBand = (outOfBand == null) ? "" : outOfBand;
    }

    private boolean hasOptions()
    {
        return (null != options);
    }

    /**
     * Lazy creation: after the first call an `<options>` child is always serialized, even if
     * nothing was set on it.
     */
    public OptionsExtension getOptions()
    {
        if (options == null)
            options = new OptionsExtension();
        return options;
    }

    private boolean hasEvent()
    {
        return (null != event);
    }

    public EventExtension getEvent()
    {
        if (event == null)
            event = new EventExtension();
        return event;
    }

    private boolean hasImage()
    {
        return (null != image);
    }

    public ImageExtension getImage()
    {
        if (image == null)
            image = new ImageExtension();
        return image;
    }

    private boolean hasAudio()
    {
        return (null != audio);
    }

    public AudioExtension getAudio()
    {
        if (audio == null)
            audio = new AudioExtension();
        return audio;
    }

    private boolean hasVideo()
    {
        return (null != video);
    }

    public VideoExtension getVideo()
    {
        if (video == null)
            video = new VideoExtension();
        return video;
    }

    private boolean hasPuzzle()
    {
        return (null != puzzle);
    }

    public PuzzleExtension getPuzzle()
    {
        if (puzzle == null)
            puzzle = new PuzzleExtension();
        return puzzle;
    }

    /**
     * Builds <ajoy xmlns="elletia:ajoy" version=".." content=".." ...>. Version and content are
     * always written. Optional attributes appear only when non-empty, and the child elements
     * follow in a fixed order.
     */
    @Override
    public String toXML()
    {
        StringBuilder xml = new StringBuilder();

        xml.append("<");
        xml.append(getElementName());
        xml.append(" xmlns=\"");
        xml.append(getNamespace());
        xml.append('"');

        xml.append(' ');
        xml.append("version=\"");
        xml.append(this.version);
        xml.append('"');

        xml.append(' ');
        xml.append("content=\"");
        xml.append(getContentString(this.contentType));
        xml.append('"');

        if (!this.groupKey.isEmpty()) {
            xml.append(' ');
            xml.append("group_key=\"");
            xml.append(this.groupKey);
            xml.append('"');
        }

        // `group_name` goes through `escapeForXml`, so quotes or angle brackets in the name cannot
        // break the attribute.
        if (!this.groupName.isEmpty()) {
            xml.append(' ');
            xml.append("group_name=\"");
            xml.append(StringUtils.escapeForXml(this.groupName));
            xml.append('"');
        }

        // The start tag is closed even when nothing follows. For example, version 1, PLAIN and
        // nothing else gives `<ajoy xmlns="elletia:ajoy" version="1" content="plain"></ajoy>`.
        xml.append('>');
        if (!this.outOfBand.isEmpty()) {
            xml.append("<out_of_band>");
            xml.append(StringUtils.escapeForXml(this.outOfBand));
            xml.append("</out_of_band>");
        }

        // Fixed child order: options, event, image, audio, video, then puzzle, regardless of the
        // order the getters were called.
        if (hasOptions())
            xml.append(this.options.toXML());
        if (hasEvent())
            xml.append(this.event.toXML());
        if (hasImage())
            xml.append(this.image.toXML());
        if (hasAudio())
            xml.append(this.audio.toXML());
        if (hasVideo())
            xml.append(this.video.toXML());
        if (hasPuzzle())
            xml.append(this.puzzle.toXML());

        xml.append("</");
        xml.append(getElementName());
        xml.append('>');

        return xml.toString();
    }

    /**
     * Maps the content type to its wire string. UNDEFINED, the default, and any value not listed
     * fall through to "", which yields `content=""`.
     */
    private String getContentString(DbMessage.ContentType contentType)
    {
        switch (contentType) {
            case PLAIN:
                return "plain";
            case TEXT:
                return "text";
            case IMAGE:
                return "image";
            case AUDIO:
                return "audio";
            case VIDEO:
                return "video";
            case BANNER:
                return "banner";
            case PUZZLE:
                return "puzzle";
            case EVENT:
                return "event";
        }
        return "";
    }
}
