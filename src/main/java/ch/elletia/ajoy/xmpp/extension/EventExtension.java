/*
 * Holds a group-management event: its type, creation time, creator, group name, key, and lists of
 * admins and users. `toXML` writes an `<event type="...">` element whose children appear only for
 * non-null fields, with one element per list entry. The copy constructor makes its own Date and
 * list objects, but the setters and getters store and return the caller's objects as they are. A
 * list passed to `setAdmins` or `setUsers` and changed later is therefore reflected in the next
 * `toXML`.
 */
package ch.elletia.ajoy.xmpp.extension;

import ch.elletia.ajoy.msgdata.MsgDataEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

public class EventExtension
{
    /**
     * The default INVALID type serializes as `type=""`.
     */
    private MsgDataEvent.EventType eventType;
    private Date            creationTime;
    private String          creator;
    private String          name;
    private String          key;
    private List<String>    admins;
    private List<String>    users;

    public EventExtension()
    {
        this.eventType      = MsgDataEvent.EventType.INVALID;
        this.creationTime   = null;
        this.creator        = null;
        this.name           = null;
        this.key            = null;
        this.admins         = null;
        this.users          = null;
    }

    /**
     * The Date is cloned and the lists are copied into new ArrayLists, so later changes to the
     * source's time or lists do not reach the copy. Strings are shared, since they are immutable.
     */
    public EventExtension(EventExtension other)
    {
        this.eventType      = other.getEventType();
        this.creationTime   = (other.getCreationTime() != null) ? (Date)other.getCreationTime().clone()
                : null;
        this.creator        = other.getCreator();
        this.name           = other.getName();
        this.key            = other.getKey();
        this.admins         = null;
        // A null source list stays null rather than becoming empty. In XML both cases write no
        // `<admin>` elements.
        if (other.getAdmins() != null) {
            this.admins = new ArrayList<String>();
            this.admins.addAll(other.getAdmins());
        }
        this.users          = null;
        if (other.getUsers() != null) {
            this.users = new ArrayList<String>();
            this.users.addAll(other.getUsers());
        }
    }

    public MsgDataEvent.EventType getEventType()
    {
        return eventType;
    }

    public void setEventType(MsgDataEvent.EventType eventType)
    {
        this.eventType = eventType;
    }

    public Date getCreationTime()
    {
        return creationTime;
    }

    public void setCreationTime(Date creationTime)
    {
        this.creationTime = creationTime;
    }

    public String getCreator()
    {
        return creator;
    }

    public void setCreator(String creator)
    {
        this.creator = creator;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<String> getAdmins()
    {
        return admins;
    }

    public void setAdmins(List<String> admins)
    {
        this.admins = admins;
    }

    public List<String> getUsers()
    {
        return users;
    }

    public void setUsers(List<String> users)
    {
        this.users = users;
    }

    public String toXML()
    {
        StringBuilder xml = new StringBuilder();

        //<event type='new_grp_def'>
        //    <creation_time>millis</creation_time>
        //    <creator>jid</creator>
        //    <name>group name</name>
        //    <key>key</key>
        //    <admin>jid</admin>
        //    <user>jid</user>
        //</event>

        xml.append("<event type=\"");
        xml.append(eventStringForType(this.eventType));
        xml.append("\">");

        // The time is written as milliseconds since the epoch via `getTime`. For example, `new
        // Date(1500)` gives `<creation_time>1500</creation_time>`.
        if (this.creationTime != null) {
            xml.append("<creation_time>");
            xml.append(this.creationTime.getTime());
            xml.append("</creation_time>");
        }

        if (this.creator != null) {
            xml.append("<creator>");
            xml.append(this.creator);
            xml.append("</creator>");
        }

        // `name` passes through `escapeForXml`; `creator`, `key`, and the admin and user entries
        // are appended unchanged.
        if (this.name != null) {
            xml.append("<name>");
            xml.append(StringUtils.escapeForXml(this.name));
            xml.append("</name>");
        }

        if (this.key != null) {
            xml.append("<key>");
            xml.append(this.key);
            xml.append("</key>");
        }

        // Each entry becomes one `<admin>` in list order, and duplicates are repeated. An empty
        // list writes nothing.
        if (this.admins != null) {
            for (String admin : this.admins) {
                xml.append("<admin>");
                xml.append(admin);
                xml.append("</admin>");
            }
        }

        if (this.users != null) {
            for (String user : this.users) {
                xml.append("<user>");
                xml.append(user);
                xml.append("</user>");
            }
        }

        xml.append("</event>");

        return xml.toString();
    }

    /**
     * Maps the event type to its wire name; INVALID and unlisted values give "".
     */
    private String eventStringForType(MsgDataEvent.EventType eventType)
    {
        switch (eventType) {
            case NEW_GROUP_DEF:
                return "new_grp_def";
            case GET_GROUP_DEF:
                return "get_grp_def";
            case SET_GROUP_DEF:
                return "set_grp_def";
            case SET_GROUP_NAME:
                return "set_grp_name";
            case SET_GROUP_IMAGE:
                return "set_grp_image";
            case ADD_GROUP_ADMIN:
                return "add_grp_admin";
            case ADD_GROUP_USER:
                return "add_grp_user";
            case REM_GROUP_USER:
                return "rem_grp_user";
            case LEAVE_GROUP:
                return "leave_grp";
        }
        return "";
    }
}
