/*
 * Carries group events of the kinds listed in EventType, each needing a different set of fields.
 * Constructors for locally created events fill only the fields their type uses. The XMPP and
 * DbMessage constructors copy every field from the received extension or the deserialized map.
 * Every constructor ends in validateEventData, which checks the fields required by the current
 * type and sets the content type to INVALID if any is missing. generateContentData writes only
 * non-null fields, under the keys the DbMessage constructor reads back.
 */
package ch.elletia.ajoy.msgdata;

import android.content.Context;
import android.net.Uri;

import ch.elletia.ajoy.storage.ContentSerializer;
import ch.elletia.ajoy.storage.DbMessage;
import ch.elletia.ajoy.storage.DbMessage.ContentType;
import ch.elletia.ajoy.utilities.StorageHelper;
import ch.elletia.ajoy.utilities.TextBuilder;
import ch.elletia.ajoy.xmpp.XMPPMessage;
import ch.elletia.ajoy.xmpp.extension.EventExtension;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MsgDataEvent extends MsgData {
    private EventType eventType;
    private Date creationTime;
    private String creator;
    private String name;
    private String key;
    /**
     * Both lists are stored as passed in, and the getters return the same references.
     */
    private List<String> admins;
    private List<String> users;

    /**
     * The numeric value is serialized under "type"; getType turns any unmatched number into
     * INVALID.
     */
    public enum EventType {
        INVALID         (-1),
        NEW_GROUP_DEF   (0),
        GET_GROUP_DEF   (1),
        SET_GROUP_DEF   (2),
        SET_GROUP_NAME  (3),
        SET_GROUP_IMAGE (4),
        ADD_GROUP_ADMIN (5),
        ADD_GROUP_USER  (6),
        REM_GROUP_USER  (7),
        LEAVE_GROUP     (8);

        private final int type;

        EventType(int type) {
            this.type = type;
        }

        public int getValue() {
            return type;
        }

        public static EventType getType(int value) {
            for (EventType t: EventType.values()) {
                if (t.getValue() == value) return t;
            }
            return INVALID;
        }
    }

    public MsgDataEvent(EventType type) {
        super(ContentType.EVENT);
        eventType = type;
        validateEventData();
    }

    public MsgDataEvent(EventType type, String name) {
        super(ContentType.EVENT);
        eventType = type;
        this.name = name;
        validateEventData();
    }

    /**
     * The list goes to admins for ADD_GROUP_ADMIN and to users for ADD_GROUP_USER, REM_GROUP_USER
     * and LEAVE_GROUP. For any other type it is dropped. For example, SET_GROUP_NAME with a list
     * leaves name null, so validation fails.
     */
    public MsgDataEvent(EventType type, List<String> users) {
        super(ContentType.EVENT);
        eventType = type;
        if (type == EventType.ADD_GROUP_ADMIN) {
            this.admins = users;
        } else if (type == EventType.ADD_GROUP_USER || type == EventType.REM_GROUP_USER || type == EventType.LEAVE_GROUP) {
            this.users = users;
        }
        validateEventData();
    }

    /**
     * The image is attached through applyImage. SET_GROUP_IMAGE validation does not require a
     * file, so a null or empty image still gives a valid event without an attachment.
     */
    public MsgDataEvent(Context context, EventType type, Uri localImageFile) {
        super(ContentType.EVENT);
        eventType = type;
        applyImage(context, localImageFile);
        validateEventData();
    }

    public MsgDataEvent(Context context, EventType type, String creator, String name, String key, Uri imageFile, List<String> admins, List<String> users) {
        super(ContentType.EVENT);
        eventType = type;
        // This is the only local constructor that stamps a creation time, which NEW_GROUP_DEF and
        // SET_GROUP_DEF validation require.
        creationTime = new Date();
        this.creator = creator;
        this.name = name;
        this.key = key;
        this.admins = admins;
        this.users = users;
        applyImage(context, imageFile);
        validateEventData();
    }

    public MsgDataEvent(XMPPMessage xmppMessage) {
        super(ContentType.EVENT, xmppMessage.getExtension().getVersion());
        String serverFileURL = xmppMessage.getExtension().getOutOfBand();
        setOutOfBandFileServer(serverFileURL);
        // The local file name is derived from the server URL, as received messages carry no local
        // path.
        setOutOfBandFileLocal(StorageHelper.createLocalOutOfBandFileName(serverFileURL));
        EventExtension eventExtension = xmppMessage.getExtension().getEvent();
        setEventType(eventExtension.getEventType());
        setCreationTime(eventExtension.getCreationTime());
        setCreator(eventExtension.getCreator());
        setKey(eventExtension.getKey());
        setName(eventExtension.getName());
        setAdmins(eventExtension.getAdmins());
        setUsers(eventExtension.getUsers());
        validateEventData();
    }

    public MsgDataEvent(DbMessage dbMessage) {
        super(ContentType.EVENT, dbMessage.getVersion());
        setOutOfBandFileLocal(dbMessage.getOutOfBandFile());
        // Preset so that null content data or an unreadable map leaves a defined type, which
        // validation then rejects.
        eventType = EventType.INVALID;
        byte[] contentData = dbMessage.getContentData();
        if (contentData != null) {
            HashMap<String, Object> hashMap = ContentSerializer.getInstance().deserialize(contentData);
            if (hashMap != null) {
                // Values come back as generateContentData stored them. The list casts pass through
                // the raw ArrayList type, and absent keys yield null fields.
                eventType =            EventType.getType((Integer)        hashMap.get("type"));
                creationTime =         (Date)                             hashMap.get("creationTime");
                creator =              (String)                           hashMap.get("creator");
                name =                 (String)                           hashMap.get("name");
                key =                  (String)                           hashMap.get("key");
                admins =      (ArrayList<String>)(ArrayList)   hashMap.get("admins");
                users =       (ArrayList<String>)(ArrayList)   hashMap.get("users");
                setOutOfBandFileServer((String)                           hashMap.get("outOfBandFileServer"));
            }
        }
        validateEventData();
    }

    @Override
    public XMPPMessage createXmppMessage(Context context) {
        XMPPMessage xmppMessage = super.createXmppMessage(context);
        // The body is a push text built by TextBuilder from this event's data.
        String description = TextBuilder.getPushTextForEventMessage(context, this);
        xmppMessage.getBase().setBody(description);
        EventExtension event = xmppMessage.getExtension().getEvent();
        event.setEventType(eventType);
        event.setCreationTime(creationTime);
        event.setCreator(creator);
        event.setKey(key);
        event.setName(name);
        event.setAdmins(admins);
        event.setUsers(users);
        return xmppMessage;
    }

    @Override
    public DbMessage createDbMessage(Context context, long chatId) {
        DbMessage dbMessage = super.createDbMessage(context, chatId);
        dbMessage.setContentData(generateContentData());
        // The thumbnail here is built from the package cover value, not from the completion flag
        // that the audio message uses.
        dbMessage.createThumbnailData(context, getPackageCover());
        return dbMessage;
    }

    /*
     * Create HashMap with event data and serialize that into a byte array
     */
    @Override
    public byte[] generateContentData(){
        // The type is always written, but null fields are left out, so reading them back gives
        // null again.
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("type", eventType.getValue());
        if (creationTime != null) hashMap.put("creationTime", creationTime);
        if (creator      != null) hashMap.put("creator",      creator);
        if (name         != null) hashMap.put("name",         name);
        if (key          != null) hashMap.put("key",          key);
        if (admins       != null) hashMap.put("admins",       admins);
        if (users        != null) hashMap.put("users",        users);
        if (getOutOfBandFileServer() != null) hashMap.put("outOfBandFileServer", getOutOfBandFileServer());
        return ContentSerializer.getInstance().serialize(hashMap);
    }

    public EventType getEventType() {
        return eventType;
    }

    public void setEventType(EventType eventType) {
        this.eventType = eventType;
    }

    public Date getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(Date creationTime) {
        this.creationTime = creationTime;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public List<String> getAdmins() {
        return admins;
    }

    public void setAdmins(List<String> admins) {
        this.admins = admins;
    }

    public List<String> getUsers() {
        return users;
    }

    public void setUsers(List<String> users) {
        this.users = users;
    }

    private void applyImage(Context context, Uri imageFile) {
        // Attachment references are set only for a non-null Uri whose file size is positive;
        // otherwise they keep their earlier values.
        if (imageFile != null && StorageHelper.getFileSize(context, imageFile) > 0) {
            setOutOfBandFileSource(imageFile);
            setOutOfBandFileLocal(StorageHelper.createLocalOutOfBandFileName(context, imageFile));
            setOutOfBandFileServer(StorageHelper.createServerOutOfBandFileName(context, imageFile));
        }
    }

    private void validateEventData() {
        boolean areMembersValid = true;

        // Each type has its own rule. For example, NEW_GROUP_DEF with an empty users list fails,
        // while GET_GROUP_DEF and SET_GROUP_IMAGE need nothing beyond a valid type.
        switch(eventType) {
        case INVALID:
            areMembersValid = false;
            break;
        case NEW_GROUP_DEF:
        case SET_GROUP_DEF:
            // Both group-definition types need every descriptive field present, with strings and
            // lists non-empty.
            areMembersValid =   creationTime != null &&
                    creator      != null && !creator.isEmpty() &&
                    name         != null && !name.isEmpty() &&
                    key          != null && !key.isEmpty() &&
                    admins       != null && !admins.isEmpty() &&
                    users        != null && !users.isEmpty();
            break;
        case GET_GROUP_DEF:
            break;
        case SET_GROUP_NAME:
            areMembersValid =   name != null && !name.isEmpty();
            break;
        case SET_GROUP_IMAGE:
            break;
        case ADD_GROUP_ADMIN:
            areMembersValid =   admins != null && !admins.isEmpty();
            break;
        case ADD_GROUP_USER:
        case REM_GROUP_USER:
        case LEAVE_GROUP:
            areMembersValid =   users != null && !users.isEmpty();
            break;
        }
        if (!areMembersValid) setContentType(ContentType.INVALID);
    }

}
