package ch.elletia.ajoy.xmpp.provider;

/**
 * Provider for vCard IQs (vcard-temp). Registered in place of Smack's own, whose parsing it
 * keeps; it must stay an IQProvider returning a Smack VCard, which VCardManager expects.
 */
public class VCardProvider extends org.jivesoftware.smackx.vcardtemp.provider.VCardProvider
{
}
