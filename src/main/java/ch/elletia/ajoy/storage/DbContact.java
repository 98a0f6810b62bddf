/*
 * Holds one contact: its name, its phone numbers, which of them is the chat number, the linked
 * chat id and a dirty flag. The chat number is tracked twice: by id in jabberNumId, which
 * isJabberUser and getJabberNumberObject use, and as text in jabberNumber, which getJabberUser and
 * ContactsLoader's matching use. ContactsLoader sets both together. ContactsLoader marks contacts
 * dirty after a lookup and writes back only those.
 */
package ch.elletia.ajoy.storage;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents an aJoy contact as stored in the local database.
 * @see DbStorage
 */
public class DbContact implements Comparable<DbContact> {
    public static final long CONTACT_ID_INVALID = -1L;

    private long contactId;
    private String name;
    private List<DbNumber> numbers;
    private long jabberNumId;
    private String jabberNumber;
    private long chatId;
    private boolean isDirty;

    public DbContact() {
        init(CONTACT_ID_INVALID, "");
    }

    public DbContact(long contactId) {
        init(contactId, "");
    }

    public DbContact(String name) {
        // Every path that writes name turns null into an empty string, so compareTo and callers of
        // getName can rely on a non-null name.
        init(CONTACT_ID_INVALID, (name != null) ? name : "");
    }

    private void init(long contactId, String name) {
        this.contactId = contactId;
        this.name = name;
        this.jabberNumId = -1L;
        this.numbers = new ArrayList<DbNumber>();
        this.jabberNumber = null;
        this.chatId = DbChat.CHAT_ID_INVALID;
        this.isDirty = false;
    }

    public long getContactId() {
        return contactId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = (name != null) ? name : "";
    }

    public long getJabberNumId() {
        return jabberNumId;
    }

    public void setJabberNumId(long jabberNumId) {
        this.jabberNumId = jabberNumId;
    }

    public boolean isJabberUser() {
        return (this.jabberNumId != -1L);
    }

    public String getJabberNumber() {
        return jabberNumber;
    }

    public void setJabberNumber(String jabberNumber) {
        this.jabberNumber = jabberNumber;
    }

    public String getJabberUser() {
        String jabberNumber = getJabberNumber();

        if ((jabberNumber == null) || jabberNumber.isEmpty()) {
            return "";
        }
        else {
            // Drops the first character, the '+' that ContactsLoader keeps on stored numbers, so
            // "+123" gives user "123".
            return jabberNumber.substring(1);
        }
    }

    public DbNumber getJabberNumberObject() {
        for (DbNumber num: getNumbers()) {
            if (num.getNumberId() == getJabberNumId()) {
                return num;
            }
        }
        return null;
    }

    public List<DbNumber> getNumbers() {
        return numbers;
    }

    public void setNumbers(List<DbNumber> numbers) {
        // A null list is replaced with an empty one, so getNumbers never returns null.
        this.numbers = (numbers != null) ? numbers : new ArrayList<DbNumber>();
    }

    public long getChatId() {
        return chatId;
    }

    public void setChatId(long chatId) {
        this.chatId = chatId;
    }

    public boolean getIsDirty() {
        return isDirty;
    }

    public void setIsDirty(boolean isDirty) {
        this.isDirty = isDirty;
    }

    /**
     * Implements default comparator, compares two DB objects by their name.
     * @param dbContact Object to compare to
     */
    @Override
    public int compareTo(DbContact dbContact) {
        // Case is ignored, so "anna" and "Anna" compare as 0 and keep their input order in a
        // stable sort.
        return this.name.compareToIgnoreCase(dbContact.getName());
    }
}
