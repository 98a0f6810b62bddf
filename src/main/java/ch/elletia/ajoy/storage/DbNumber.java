/*
 * Holds one phone number row of a contact. The ID stays -1 until set, and every path into label
 * and number goes through the setters, which replace null.
 */
package ch.elletia.ajoy.storage;

/**
 * Represents a phone number of a contact as stored in the local database.
 * @see DbStorage
 */
public class DbNumber
{
    /**
     * IDs use -1 as the "not set" value. Label and number are never null, since callers test them
     * with isEmpty().
     */
    private long m_numberId;
    private long m_contactId;
    private String m_label;
    private String m_number;

    public DbNumber(long contactId)
    {
        // A number built from the contact alone starts with an empty label and number.
        init(contactId, "", "");
    }

    public DbNumber(long contactId, String label, String number)
    {
        init(contactId, label, number);
    }

    private void init(long contactId, String label, String number)
    {
        m_numberId = -1L;
        m_contactId = contactId;
        // init goes through the setters rather than plain assignment, so null arguments from the
        // second constructor also become "".
        setLabel(label);
        setNumber(number);
    }

    public long getNumberId()
    {
        return m_numberId;
    }

    public void setNumberId(long numberId)
    {
        m_numberId = numberId;
    }

    public long getContactId()
    {
        return m_contactId;
    }

    public void setContactId(long contactId)
    {
        m_contactId = contactId;
    }

    public String getLabel()
    {
        return m_label;
    }

    public void setLabel(String label)
    {
        // Null becomes "", so the getter never returns null.
        m_label = (label != null) ? label : "";
    }

    public String getNumber()
    {
        return m_number;
    }

    public void setNumber(String number)
    {
        // Null becomes "", so the getter never returns null.
        m_number = (number != null) ? number : "";
    }
}
