/*
 * Pairs a Smack Message with its AJoyMessageExtension, so callers edit the extension and send the
 * base. The constructors cover three cases: a new chat-type message, a received message whose
 * extension is read from it, and a deep copy for each extra recipient. getTimeSent takes the send
 * time from the delay stamp when there is one.
 */
package ch.elletia.ajoy.xmpp;

import ch.elletia.ajoy.xmpp.extension.AJoyMessageExtension;

import java.util.Date;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.delay.packet.DelayInformation;

/**
 * An aJoy message: a Smack message (the base) with the one aJoy extension attached to it.
 * The extension returned by getExtension is the object that is sent inside the base.
 */
public class XMPPMessage
{
    private final Message m_base;
    private final AJoyMessageExtension m_extension;

    /**
     * New outgoing message with an empty extension already attached.
     */
    public XMPPMessage()
    {
        m_base = new Message();
        m_base.setType(Message.Type.chat);
        m_extension = new AJoyMessageExtension();
        m_base.addExtension(m_extension);
    }

    /**
     * Received message. The extension is the one AJoyMessageProvider parsed.
     */
    public XMPPMessage(Message message)
    {
        m_base = message;
        m_extension = AJoyMessageExtension.getExtension(message);
    }

    /**
     * Copy for one more recipient. The copy has its own message and its own extension, so the
     * recipient and the out-of-band file can be changed without touching the original, which
     * may still be waiting to be sent.
     */
    public XMPPMessage(XMPPMessage other)
    {
        m_base = new Message(other.getBase());
        m_extension = new AJoyMessageExtension(other.getExtension());
        // overrideExtension replaces the extension of the same element and namespace in the copied
        // base with the new copy. The base then carries the extension this object returns.
        m_base.overrideExtension(m_extension);
    }

    public Message getBase()
    {
        return m_base;
    }

    public AJoyMessageExtension getExtension()
    {
        return m_extension;
    }

    /**
     * Only group messages carry a group key.
     */
    public boolean isGroupMessage()
    {
        return !m_extension.getGroupKey().isEmpty();
    }

    /**
     * Time the message was sent: the delay stamp of a message stored offline by the server,
     * otherwise now. A stamp in the future is limited to now.
     */
    public Date getTimeSent()
    {
        Date now = new Date();
        DelayInformation delayInfo = DelayInformation.from(m_base);
        // Example: a stamp of 09:00 received at 09:05 is kept, while a stamp of 09:10, ahead of
        // the phone's clock, becomes 09:05. No message is dated after its arrival.
        if (delayInfo == null || delayInfo.getStamp().after(now))
        {
            return now;
        }
        return delayInfo.getStamp();
    }
}
