/*
 * Holds one group member row: the group it belongs to, the user and whether that user is an admin.
 * All fields are set through plain setters without checks.
 */
package ch.elletia.ajoy.storage;

/**
 * Represents a member of a group chat as stored in the local database.
 * @see DbStorage
 */
public class DbOccupant
{
    /**
     * IDs use -1 as the "not set" value; an occupant without group ID or user is not inserted.
     */
    private long m_occupantId;
    private long m_groupId;
    private String m_user;
    private boolean m_isAdmin;

    public DbOccupant()
    {
        // The empty constructor leaves group ID -1, no user and no admin right, so setGroupId and
        // setUser must fill it before it can be saved.
        init(-1L, null, false);
    }

    public DbOccupant(long groupId, String user, boolean isAdmin)
    {
        init(groupId, user, isAdmin);
    }

    private void init(long groupId, String user, boolean isAdmin)
    {
        m_occupantId = -1L;
        m_groupId = groupId;
        m_user = user;
        m_isAdmin = isAdmin;
    }

    public long getOccupantId()
    {
        return m_occupantId;
    }

    public void setOccupantId(long occupantId)
    {
        m_occupantId = occupantId;
    }

    public long getGroupId()
    {
        return m_groupId;
    }

    public void setGroupId(long groupId)
    {
        m_groupId = groupId;
    }

    public String getUser()
    {
        return m_user;
    }

    public void setUser(String user)
    {
        m_user = user;
    }

    public boolean getIsAdmin()
    {
        return m_isAdmin;
    }

    public void setIsAdmin(boolean isAdmin)
    {
        m_isAdmin = isAdmin;
    }
}
