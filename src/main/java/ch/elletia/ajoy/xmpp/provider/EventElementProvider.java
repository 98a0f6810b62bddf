/*
 * Parses an "event" child element, which carries group-management data, into the message's event
 * extension. The type attribute is mapped to an event type. Child elements then fill the creation
 * time, key, name and creator, while repeated user and admin elements are collected into lists.
 * The lists are set only after the closing event tag, and only when non-empty, so an event without
 * users leaves the extension's user list untouched.
 */
package ch.elletia.ajoy.xmpp.provider;

import ch.elletia.ajoy.msgdata.MsgDataEvent;
import ch.elletia.ajoy.xmpp.extension.AJoyMessageExtension;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

abstract class EventElementProvider extends OptionsElementProvider {

    void parseEvent(XmlPullParser parser, AJoyMessageExtension ae)
            throws XmlPullParserException, IOException {
        
        // attribute 'type'
        if (parser.getEventType() == XmlPullParser.START_TAG
                && parser.getName().equals("event")) {
            // A missing type attribute gives null, which maps to INVALID.
            String type = parser.getAttributeValue(null, "type");
            ae.getEvent().setEventType(eventTypeForString(type));
        }

        // Local lists let repeated user and admin elements accumulate in document order,
        // duplicates included, before being handed over in one call each.
        ArrayList<String> admins = new ArrayList<>();
        ArrayList<String> users = new ArrayList<>();
        
        boolean done = false;
        while (!done) {
            int eventType = parser.next();

            switch (eventType) {
                case XmlPullParser.START_TAG: {
                    switch (parser.getName()) {
                        case "creation_time": {
                            String msecStr = parseElementText(parser, "creation_time");
                            // The text is milliseconds since the Unix epoch: "1000" gives a Date
                            // one second after the epoch, and missing or non-numeric text gives 0,
                            // the epoch itself.
                            Date d = new Date(getLongNumber(msecStr));
                            ae.getEvent().setCreationTime(d);
                            break;
                        }
                        case "key": {
                            // An empty element is stored as "", because parseElementText never
                            // returns null.
                            String key = parseElementText(parser, "key");
                            ae.getEvent().setKey(key);
                            break;
                        }
                        case "name": {
                            String name = parseElementText(parser, "name");
                            ae.getEvent().setName(name);
                            break;
                        }
                        case "creator": {
                            String creator = parseElementText(parser, "creator");
                            ae.getEvent().setCreator(creator);
                            break;
                        }
                        case "user": {
                            String user = parseElementText(parser, "user");
                            users.add(user);
                            break;
                        }
                        case "admin": {
                            String admin = parseElementText(parser, "admin");
                            admins.add(admin);
                            break;
                        }
                        // Unknown children are ignored, and a repeated single-valued element such
                        // as name overwrites the earlier value.
                        default: {
                            break;
                        }
                    }
                    break;
                }
                case XmlPullParser.END_TAG: {
                    if (parser.getName().equals("event")) {
                        done = true;
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // Each setter runs once, after the loop, with the complete list.
        if (!admins.isEmpty()) {
            ae.getEvent().setAdmins(admins);
        }
        if (!users.isEmpty()) {
            ae.getEvent().setUsers(users);
        }
    }

    /**
     * Case-sensitive exact match. "add_grp_user" gives ADD_GROUP_USER, while null, "",
     * "ADD_GRP_USER" and any unknown type all give INVALID.
     */
    private MsgDataEvent.EventType eventTypeForString(String type) {
        MsgDataEvent.EventType et = MsgDataEvent.EventType.INVALID;
        if (type == null || type.isEmpty()) {
            et =  MsgDataEvent.EventType.INVALID;
        }
        else if (type.compareTo("new_grp_def") == 0) {
            et = MsgDataEvent.EventType.NEW_GROUP_DEF;
        }
        else if (type.compareTo("get_grp_def") == 0) {
            et = MsgDataEvent.EventType.GET_GROUP_DEF;
        }
        else if (type.compareTo("set_grp_def") == 0) {
            et = MsgDataEvent.EventType.SET_GROUP_DEF;
        }
        else if (type.compareTo("set_grp_name") == 0) {
            et = MsgDataEvent.EventType.SET_GROUP_NAME;
        }
        else if (type.compareTo("set_grp_image") == 0) {
            et = MsgDataEvent.EventType.SET_GROUP_IMAGE;
        }
        else if (type.compareTo("add_grp_admin") == 0) {
            et = MsgDataEvent.EventType.ADD_GROUP_ADMIN;
        }
        else if (type.compareTo("add_grp_user") == 0) {
            et = MsgDataEvent.EventType.ADD_GROUP_USER;
        }
        else if (type.compareTo("rem_grp_user") == 0) {
            et = MsgDataEvent.EventType.REM_GROUP_USER;
        }
        else if (type.compareTo("leave_grp") == 0) {
            et = MsgDataEvent.EventType.LEAVE_GROUP;
        }
        return et;
    }
}
