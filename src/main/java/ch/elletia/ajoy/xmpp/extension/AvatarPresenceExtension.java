/*
 * Announces the own avatar hash in presences. One instance is both the extension element and a
 * stanza interceptor: Smack calls processStanza for each outgoing presence, and the instance
 * attaches itself. updateImage can swap the hash at any time, and toXML renders whatever hash is
 * current when the presence is serialized.
 */
package ch.elletia.ajoy.xmpp.extension;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.util.SHA1;

/**
 * Avatar hash of the own user in every outgoing presence (vcard-temp:x:update). Installed as
 * packet interceptor for presences; it adds itself to each of them.
 */
public class AvatarPresenceExtension implements ExtensionElement, StanzaListener
{
    public static final String ELEMENT = "x";
    public static final String NAMESPACE = "vcard-temp:x:update";

    // Hex SHA-1 of the avatar, empty if there is none. Set from other threads than the sending one.
    private volatile String m_imageSha1;

    /**
     * @param image     Own avatar image, null or empty if there is none
     */
    public AvatarPresenceExtension(byte[] image)
    {
        updateImage(image);
    }

    /**
     * Set a new avatar image, null or empty if there is none
     */
    public void updateImage(byte[] image)
    {
        m_imageSha1 = (image == null || image.length == 0) ? "" : getImageSha1(image);
    }

    /**
     * Hash of an avatar image as it is announced in presences (lower case hex SHA-1)
     */
    public static String getImageSha1(byte[] image)
    {
        return SHA1.hex(image);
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

    /**
     * Builds <x xmlns="vcard-temp:x:update"><photo>hash</photo></x>, with an empty photo element
     * when there is no avatar.
     */
    @Override
    public String toXML()
    {
        // The volatile field is read once, so the empty check and the appended value come from the
        // same update even if updateImage runs in between.
        String imageSha1 = m_imageSha1;

        StringBuilder xml = new StringBuilder();
        xml.append("<x xmlns=\"");
        xml.append(NAMESPACE);
        xml.append("\">");
        if (imageSha1.isEmpty())
        {
            xml.append("<photo/>");
        }
        else
        {
            xml.append("<photo>");
            xml.append(imageSha1);
            xml.append("</photo>");
        }
        xml.append("</x>");

        return xml.toString();
    }

    /**
     * Called for each outgoing presence: adds the avatar hash, replacing one already there.
     */
    @Override
    public void processStanza(Stanza packet)
    {
        // overrideExtension is used instead of addExtension, so a presence that passes through
        // twice still carries a single x element with the newest hash.
        packet.overrideExtension(this);
    }
}
