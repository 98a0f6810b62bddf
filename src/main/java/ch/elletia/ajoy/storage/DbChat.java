/*
 * Holds one chat record as plain fields. Its defaults mark a chat not yet stored or linked:
 * invalid chat and contact ids, -1 for group and last message, empty texts, zero unread count,
 * UNDEFINED content and both timestamps set to construction time. isGroupChat is derived from
 * groupId alone. Only the two text setters alter their input, turning null into an empty string.
 */
package ch.elletia.ajoy.storage;

import java.util.Date;

/**
 * Represents a single Chat as stored in the local database.
 * @see DbStorage
 */
public class DbChat {
    /**
     * ContactsLoader skips contacts whose chat id equals this value, and writes it into a contact
     * once that contact's chat has been moved to another contact.
     */
    public static final long CHAT_ID_INVALID = -1L;

    private long chatId;
    private long contactId;
    private long groupId;
    private String contactName;
    private Date timeCreated;
    private Date timeModified;
    private int newMsgCount;
    private long lastMsgId;
    private DbMessage.ContentType lastMsgContent;
    private String lastMsgText;

    public DbChat() {
        init();
    }

    private void init() {
        chatId = CHAT_ID_INVALID;
        contactId = DbContact.CONTACT_ID_INVALID;
        groupId = -1L;
        contactName = "";
        timeCreated = new Date();
        timeModified = new Date();
        newMsgCount = 0;
        lastMsgId = -1L;
        lastMsgContent = DbMessage.ContentType.UNDEFINED;
        lastMsgText = "";
    }

    /**
     * Only -1 means a one-to-one chat; any other group id, including 0, makes this a group chat.
     */
    public boolean isGroupChat() {
        return groupId != -1L;
    }

    public long getChatId() {
        return chatId;
    }

    public void setChatId(long chatId) {
        this.chatId = chatId;
    }

    public long getContactId() {
        return contactId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        // With init also setting an empty string, getContactName never returns null.
        this.contactName = (contactName != null) ? contactName : "";
    }

    public Date getTimeCreated() {
        return timeCreated;
    }

    public void setTimeCreated(Date timeCreated) {
        this.timeCreated = timeCreated;
    }

    public Date getTimeModified() {
        return timeModified;
    }

    public void setTimeModified(Date timeModified) {
        this.timeModified = timeModified;
    }

    public int getNewMsgCount() {
        return newMsgCount;
    }

    public void setNewMsgCount(int newMsgCount) {
        this.newMsgCount = newMsgCount;
    }

    public long getLastMsgId() {
        return lastMsgId;
    }

    public void setLastMsgId(long lastMsgId) {
        this.lastMsgId = lastMsgId;
    }

    public DbMessage.ContentType getLastMsgContent() {
        return lastMsgContent;
    }

    public void setLastMsgContent(DbMessage.ContentType lastMsgContent) {
        this.lastMsgContent = lastMsgContent;
    }

    public String getLastMsgText() {
        return lastMsgText;
    }

    public void setLastMsgText(String lastMsgText) {
        // As with the contact name, getLastMsgText never returns null.
        this.lastMsgText = (lastMsgText != null) ? lastMsgText : "";
    }
}
