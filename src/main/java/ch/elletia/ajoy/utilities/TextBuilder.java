/*
 * Builds the texts of group event messages in two forms. getPushTextForEventMessage gives the body
 * of an event about to be sent. getDisplayTextForEventMessage works on a stored message, looking
 * it up by id first if needed, and rebuilds the event from it. Both switch on the event type and
 * fill string resources with the group name, the image state or the member names; the display form
 * also names who acted. Member lists come from getNames, which resolves each user through
 * UserDictionary.
 */
package ch.elletia.ajoy.utilities;

import android.content.Context;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import ch.elletia.ajoy.R;
import ch.elletia.ajoy.msgdata.MsgData;
import ch.elletia.ajoy.msgdata.MsgDataEvent;
import ch.elletia.ajoy.msgdata.MsgDataFactory;
import ch.elletia.ajoy.storage.DbMessage;
import ch.elletia.ajoy.storage.DbStorage;
import ch.elletia.ajoy.storage.UserDictionary;

import java.util.ArrayList;
import java.util.List;

/**
 * Texts of group event messages: the push text sent as message body, and the text shown in the
 * chat and in the chat list.
 */
public class TextBuilder
{
    /**
     * Push text of an event, sent as body of the event message. The push shows the sender
     * separately, so the text names no actor. A group definition request has no text, so it
     * causes no push.
     *
     * @param context   Context
     * @param event     Event to send, with all its fields set
     * @return          Push text, or null for none
     */
    public static String getPushTextForEventMessage(Context context, MsgDataEvent event)
    {
        switch (event.getEventType())
        {
            case NEW_GROUP_DEF:
                return context.getString(R.string.event_push_group_created, event.getName());

            case SET_GROUP_DEF:
                return context.getString(R.string.event_push_group_def, event.getName());

            case SET_GROUP_NAME:
                return context.getString(R.string.event_push_group_renamed, event.getName());

            case SET_GROUP_IMAGE:
                // An out-of-band file on the event means a new image was attached; without one,
                // the image was removed.
                return context.getString(event.isOutOfBandMessage() ? R.string.event_push_image_changed : R.string.event_push_image_removed);

            case ADD_GROUP_ADMIN:
                // Passing null as the own user means getNames never substitutes "you", since no
                // user equals null. Each member shows by contact name, nickname or number.
                return context.getString(R.string.event_push_admin_added, getNames(context, event.getAdmins(), null));

            case ADD_GROUP_USER:
                return context.getString(R.string.event_push_user_added, getNames(context, event.getUsers(), null));

            case REM_GROUP_USER:
                return context.getString(R.string.event_push_user_removed, getNames(context, event.getUsers(), null));

            case LEAVE_GROUP:
                return context.getString(R.string.event_push_user_left);

            // GET_GROUP_DEF and any type not listed above get null.
            default:
                return null;
        }
    }

    /**
     * Text of the event message with the given id (chat list)
     *
     * @param context   Context
     * @param messageId Message id
     * @return          Event text, empty if the message is not found
     */
    public static String getDisplayTextForEventMessage(Context context, long messageId)
    {
        DbMessage message = new DbStorage(context).getMessage(messageId);
        if (message == null)
            return "";

        return getDisplayTextForEventMessage(context, message);
    }

    /**
     * Text of an event message as shown in the chat: who did what
     *
     * @param context   Context
     * @param message   Stored event message
     * @return          Event text, empty if the message holds no valid event
     */
    public static String getDisplayTextForEventMessage(Context context, DbMessage message)
    {
        MsgData data = MsgDataFactory.createMsgDataFromDbMessage(message);
        // Any other content type gives an empty text instead of reaching the cast below.
        if (data.getContentType() != DbMessage.ContentType.EVENT)
            return "";

        MsgDataEvent event = (MsgDataEvent) data;

        // The own user name from the preferences lets getNames show the reader as "you" in member
        // lists.
        String myUser = PreferenceManager.getDefaultSharedPreferences(context).getString("jabber_user_name", "");
        // Outbound messages were sent from this phone, so the actor is "you". Inbound messages
        // name the sender through UserDictionary, which falls back to the number.
        String actor = message.isOutbound() ? context.getString(R.string.event_actor_you) :
                UserDictionary.getInstance().getNameOfUser(context, message.getFromUser());

        switch (event.getEventType())
        {
            case NEW_GROUP_DEF:
                return context.getString(R.string.event_group_created, actor, event.getName());

            case GET_GROUP_DEF:
                return context.getString(R.string.event_group_def_requested, actor);

            case SET_GROUP_DEF:
                return context.getString(R.string.event_group_def, actor, event.getName());

            case SET_GROUP_NAME:
                return context.getString(R.string.event_group_renamed, actor, event.getName());

            case SET_GROUP_IMAGE:
                return context.getString(event.isOutOfBandMessage() ? R.string.event_image_changed : R.string.event_image_removed, actor);

            case ADD_GROUP_ADMIN:
                return context.getString(R.string.event_admin_added, actor, getNames(context, event.getAdmins(), myUser));

            case ADD_GROUP_USER:
                return context.getString(R.string.event_user_added, actor, getNames(context, event.getUsers(), myUser));

            case REM_GROUP_USER:
                return context.getString(R.string.event_user_removed, actor, getNames(context, event.getUsers(), myUser));

            case LEAVE_GROUP:
                return context.getString(R.string.event_user_left, actor);

            default:
                return "";
        }
    }

    /**
     * Names of users, comma separated. The own user is called "you" if myUser is given.
     */
    private static String getNames(Context context, List<String> users, String myUser)
    {
        // Example: users ["111", "222"] with myUser "222", where 111 has the contact name Anna,
        // give "Anna, " followed by the event_object_you string. An empty list gives an empty
        // string.
        List<String> names = new ArrayList<>();
        for (String user : users)
        {
            if (user.equals(myUser))
                names.add(context.getString(R.string.event_object_you));
            else
                names.add(UserDictionary.getInstance().getNameOfUser(context, user));
        }
        return TextUtils.join(", ", names);
    }
}
