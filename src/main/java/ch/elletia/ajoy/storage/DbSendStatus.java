/*
 * Holds one send status row that links an outgoing group message to one recipient, with a
 * DbMessage.Status and a time stamp. Its fields are plain values set through setters without
 * checks.
 */
package ch.elletia.ajoy.storage;

import java.util.Date;

/**
 * Represents the send status of a group message for one recipient as stored in the local
 * database.
 * @see DbStorage
 */
public class DbSendStatus
{
    /**
     * IDs use -1 as the "not set" value. An entry without message ID, recipient or status
     * (UNDEFINED) is not inserted. The time defaults to construction time.
     */
    private long m_sendStatusId;
    private long m_messageId;
    private String m_toUser;
    private DbMessage.Status m_status;
    private Date m_time;

    public DbSendStatus()
    {
        // Every field must be filled through the setters before this entry can be saved.
        init(-1L, null, DbMessage.Status.UNDEFINED);
    }

    public DbSendStatus(long messageId, String toUser, DbMessage.Status status)
    {
        init(messageId, toUser, status);
    }

    private void init(long messageId, String toUser, DbMessage.Status status)
    {
        m_sendStatusId = -1L;
        m_messageId = messageId;
        m_toUser = toUser;
        m_status = status;
        // Each init takes the current time, so setTime is needed to keep a time from elsewhere.
        m_time = new Date();
    }

    public long getSendStatusId()
    {
        return m_sendStatusId;
    }

    public void setSendStatusId(long sendStatusId)
    {
        m_sendStatusId = sendStatusId;
    }

    public long getMessageId()
    {
        return m_messageId;
    }

    public void setMessageId(long messageId)
    {
        m_messageId = messageId;
    }

    public String getToUser()
    {
        return m_toUser;
    }

    public void setToUser(String toUser)
    {
        m_toUser = toUser;
    }

    public DbMessage.Status getStatus()
    {
        return m_status;
    }

    public void setStatus(DbMessage.Status status)
    {
        m_status = status;
    }

    public Date getTime()
    {
        return m_time;
    }

    public void setTime(Date time)
    {
        m_time = time;
    }
}
