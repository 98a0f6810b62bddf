/*
 * Keeps a local avatar cache in step with vCard avatar announcements carried in presence stanzas.
 * It handles a presence only from a roster contact or from the connected user. For such a presence
 * it compares the photo hash in the vcard-temp:x:update element with the SHA-1 of the cached
 * image. Only on a mismatch does it load the sender's vCard over the connection and store its
 * avatar, storing an empty array when the announced hash is empty or the vCard has no photo.
 */
package ch.elletia.ajoy.xmpp.provider;

import android.content.Context;
import android.util.Log;

import ch.elletia.ajoy.storage.avatar.AvatarCache;
import ch.elletia.ajoy.xmpp.extension.AvatarPresenceExtension;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.parts.Localpart;

public class AvatarPresenceParser {

    private static final String LOG_TAG = AvatarPresenceParser.class.getSimpleName();

    private final Context m_context;
    private final XMPPConnection m_connection;
    /**
     * Compared with the sender's localpart, so it has to hold the bare user name without a domain
     * for the self check to match.
     */
    private final String m_myUserName;
    private final Roster m_roster;

    public AvatarPresenceParser(Context context, XMPPConnection connection, String myUserName) {
        m_context = context;
        m_connection = connection;
        m_myUserName = myUserName;
        m_roster = Roster.getInstanceFor(connection);
    }

    public void parseAvatarPresence(Stanza packet) {
        // Senders without a localpart, such as a bare domain, are logged and skipped.
        Localpart presenceFrom = packet.getFrom().getLocalpartOrNull();
        if (presenceFrom == null) {
            Log.e(LOG_TAG, "Failed to retrieve and cache avatar for " + packet.getFrom());
            return;
        }
        String fromUser = presenceFrom.toString();
        BareJid fromUserFullName = packet.getFrom().asBareJid();

        // Only senders in the roster and the connected user themselves are handled.
        if (!m_roster.contains(fromUserFullName) && !fromUser.equals(m_myUserName)) {
            return;
        }

        AvatarCache avatarCache = AvatarCache.getInstance(m_context);
        // The cache is keyed by localpart alone. A null result is treated as nothing cached, and
        // an empty array as a cached absence of avatar.
        byte[] avatarOriginal = avatarCache.getImage(fromUser);

        StandardExtensionElement avatarPacketExt = packet
                .getExtension("x", "vcard-temp:x:update");
        if (avatarPacketExt == null)
            return;
        try {
            StandardExtensionElement photoExt = avatarPacketExt.getFirstElement("photo");
            if (photoExt == null)
                return;
            // A photo element without text is treated as an empty hash, meaning the sender has no
            // avatar.
            String photoSHA1 = "";
            if (photoExt.getText() != null) {
                photoSHA1 = photoExt.getText();
            }
            // Nothing to do when the cached avatar already matches the announced photo hash.
            if (avatarOriginal != null &&
                    (avatarOriginal.length == 0 && photoSHA1.isEmpty() ||
                            avatarOriginal.length != 0 &&
                                    photoSHA1.equals(AvatarPresenceExtension.getImageSha1(avatarOriginal))))
                return;
            // For example, with an empty array cached and an empty hash announced, it has already
            // returned. With a cached image whose SHA-1 differs from the hash, it gets here and
            // reloads.
            byte[] avatar = null;
            if (!photoSHA1.isEmpty()) {
                EntityBareJid entityBareJid = packet.getFrom().asEntityBareJidIfPossible();
                // Issues a request over the connection; any failure here, including a sender that
                // cannot form an entity JID, is caught below, and the cache is left unchanged.
                VCard vCard = VCardManager.getInstanceFor(m_connection).loadVCard(entityBareJid);
                avatar = vCard.getAvatar();
            }
            if (avatar == null) {
                avatar = new byte[0];
            }
            // Storing an empty array rather than nothing lets the next presence with an empty hash
            // match the cached entry and return early.
            avatarCache.putImage(fromUser, avatar);
        } catch (Exception e) {
            Log.e(LOG_TAG,
                    "Failed to retrieve and cache avatar for " + packet.getFrom() + "; Exception - " + e.getMessage());
        }
    }

}
