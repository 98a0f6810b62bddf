/*
 * Turns incoming data pushes into per-conversation message notifications. onMessageReceived hands
 * the payload fields to sendNotification, which honours a group's push settings from DbStorage and
 * works out the sender and message text. It appends the message to a MessagingStyle kept per
 * thread key in the static m_msgThreadMap, then posts it under an ID derived from that key, so
 * each conversation shows one growing notification. clearNotifications empties both the system
 * notifications and that map, so later messages start a fresh history. A new token restarts the
 * push subscription through FcmHelper.
 */
package ch.elletia.ajoy.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.graphics.drawable.IconCompat;

import ch.elletia.ajoy.ChatListActivity;
import ch.elletia.ajoy.MessageListActivity;
import ch.elletia.ajoy.R;
import ch.elletia.ajoy.storage.DbChat;
import ch.elletia.ajoy.storage.DbContact;
import ch.elletia.ajoy.storage.DbGroup;
import ch.elletia.ajoy.storage.DbNumber;
import ch.elletia.ajoy.storage.DbStorage;
import ch.elletia.ajoy.utilities.BitmapHelper;
import ch.elletia.ajoy.utilities.StorageHelper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class FcmMessagingService extends FirebaseMessagingService
{
    private static final String LOG_TAG = FcmMessagingService.class.getSimpleName();

    private static final String GROUP_ID_PRIVATE_MESSAGES = "ch.elletia.ajoy.group.privmsgs";
    private static final String GROUP_ID_CHAT_MESSAGES = "ch.elletia.ajoy.group.chatmsgs";
    private static final String CHANNEL_ID_STANDARD = "ch.elletia.ajoy.channel.standard";

    // Map storing message style data per chat thread
    private static final HashMap<String, NotificationCompat.MessagingStyle> m_msgThreadMap = new HashMap<>();


    @Override
    public void onNewToken(String token)
    {
        super.onNewToken(token);

        Log.i(LOG_TAG, "New FCM token received");
        // The passed token is not used here; subscribePushInBackground fetches the current token
        // itself.
        FcmHelper.subscribePushInBackground(this);
    }



    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        Map<String, String> data = remoteMessage.getData();
        // Only data payloads carrying a msg entry are shown; the other fields may be absent and
        // then arrive as null.
        if (data.size() > 0)
        {
            String strMsg = data.get("msg");
            if (strMsg != null)
            {
                String strName       = data.get("msg-name");
                String strText       = data.get("msg-text");
                String strFromUser   = data.get("from-user");
                String strGroupKey   = data.get("group-key");

                sendNotification(strMsg, strName, strText, strFromUser, strGroupKey);
                Log.d(LOG_TAG, "Push received: " + strMsg);
            }
        }
    }



    public static void clearNotifications(Context context)
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        // Without this the next message in a thread would again show every earlier message kept in
        // its style.
        m_msgThreadMap.clear();
    }



    /**
     * Create and show a simple push notification.
     *
     * @param strMsg Push notification message text
     * @param strMsgName Sender name, maybe null
     * @param strMsgText Message text, maybe null
     * @param strFromUser The sender's user name
     * @param strGroupKey The group key, if this is a group chat message, or null
     */
    private void sendNotification(String strMsg, String strMsgName, String strMsgText, String strFromUser, String strGroupKey)
    {
        // Sound stays on for private chats and unknown groups; only a known group's mute setting
        // turns it off.
        boolean bPushNotificationSound = true;
        String  strGroupImage = null, strGroupName;
        String  strName = strMsgName;
        String  strMessage = strMsgText;

        if (strGroupKey != null)
        {
            DbStorage store = new DbStorage(this);
            DbGroup group = store.getGroupForKey(strGroupKey);
            // An unknown group key still notifies, using a generic channel name instead of the
            // group name.
            if (group != null)
            {
                if (group.getPushMode() == DbGroup.PushModeType.OFF)
                {
                    // No push notification wanted
                    return;
                }

                bPushNotificationSound = !group.getPushMute();

                strGroupImage = group.getImage();
                strGroupName = group.getName();
            }
            else
            {
                strGroupName = getString(R.string.notification_channel_new_group);
            }
        }
        else
        {
            strGroupName = null;
        }

        // When the structured fields are missing, name and text are cut from msg. The group form
        // 'sender' hello gives name sender and text hello, since the text starts two characters
        // after the closing quote, and sender: hello gives the same through the colon. Without a
        // closing quote or a colon the name is empty and the whole msg is the text.
        if ((strName == null) || (strMessage == null))
        {
            // Extract name and message from push message text
            strName = "";
            strMessage = strMsg;
            if (strMsg.charAt(0) == '\'')
            {
                // This is a group chat
                int nEndName = strMsg.indexOf('\'', 1);
                if (nEndName >= 0)
                {
                    strName = strMsg.substring(1, nEndName);
                    if (nEndName + 2 < strMsg.length())
                    {
                        strMessage = strMsg.substring(nEndName + 2);
                    }
                }
            }
            else
            {
                int nColonIndex = strMsg.indexOf(':');
                if (nColonIndex >= 0)
                {
                    strName = strMsg.substring(0, nColonIndex);
                    if (nColonIndex + 2 < strMsg.length())
                    {
                        strMessage = strMsg.substring(nColonIndex + 2);
                    }
                }
            }
        }

        // Chat name
        String strChatName = null;

        // In group chats the name may read sender@chat: sender@room gives sender as the person and
        // room as the conversation title, while with nothing after the @, as in sender@, the title
        // stays null.
        if (strGroupKey != null)
        {
            // Search for sender name in sender@group
            int nPosAt = strName.indexOf('@');
            if (nPosAt >= 0)
            {
                String strSender = strName.substring(0, nPosAt);
                if (nPosAt + 1 < strName.length())
                {
                    strChatName = strName.substring(nPosAt + 1);
                }
                strName = strSender;
            }
        }


        // Try to get the sender's image as user icon
        IconCompat userIcon = null;
        // When no circular sender image is produced, the person is built without an icon.
        Bitmap bmpUserIcon = BitmapHelper.getCircularBitmap(BitmapHelper.getBuddyImage(this, strFromUser));
        if (bmpUserIcon != null)
        {
            userIcon = IconCompat.createWithBitmap(bmpUserIcon);
        }

        // Build the sender person
        Person.Builder personBuilder = new Person.Builder().setIcon(userIcon).setName(strName);
        Person person = personBuilder.build();

        // Get the notification style
        String strThreadKey = (strGroupKey != null) ? strGroupKey : strFromUser;
        // Group messages are threaded by group key and private ones by sender, so several senders
        // in one group share one style and its history.
        NotificationCompat.MessagingStyle msgStyle = m_msgThreadMap.get(strThreadKey);
        // A new thread starts with the local user as the style's owner, and is marked as a group
        // conversation only for group messages.
        if (msgStyle == null)
        {
            IconCompat meIcon = IconCompat.createWithBitmap(BitmapHelper.getMyImage(this));
            String strMe = getResources().getString(R.string.notification_sender_me);

            Person me = new Person.Builder().setIcon(meIcon).setName(strMe).build();

            msgStyle = new NotificationCompat.MessagingStyle(me);
            msgStyle.setGroupConversation(strGroupKey != null);
        }
        // The title is reset on each message, to null for private chats or for names without an @.
        msgStyle.setConversationTitle(strChatName);

        // Add the new message
        msgStyle.addMessage(strMessage, new Date().getTime(), person);
        // Storing back matters only for a new style; an existing one was changed in place.
        m_msgThreadMap.put(strThreadKey, msgStyle);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String strChannelId = CHANNEL_ID_STANDARD;

        // From Android 8 on, sound, lights and importance belong to the channel, so a channel
        // group and a channel are created on every message. Private chats share the standard
        // channel with high importance, while each group gets its own channel keyed by the group
        // key and named after the group, with default importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Create or update the notification channel for this group
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // Try to create and register a channel group
            String strGroupId = GROUP_ID_PRIVATE_MESSAGES;
            String strChannelGroupName = getString(R.string.notification_group_private);
            String strChannelName = getString(R.string.notification_channel_standard);
            int nChannelImportance = NotificationManager.IMPORTANCE_HIGH;

            if (strGroupKey != null)
            {
                strGroupId = GROUP_ID_CHAT_MESSAGES;
                strChannelGroupName = getString(R.string.notification_group_groups);
                strChannelId = strGroupKey;
                strChannelName = strGroupName;
                nChannelImportance = NotificationManager.IMPORTANCE_DEFAULT;
            }

            NotificationChannelGroup newNotificationChannelGroup = new NotificationChannelGroup(strGroupId, strChannelGroupName);
            notificationManager.createNotificationChannelGroup(newNotificationChannelGroup);

            // Create channel
            NotificationChannel defaultNotificationChannel = new NotificationChannel(
                    strChannelId, strChannelName, nChannelImportance);

            defaultNotificationChannel.setGroup(strGroupId);
            defaultNotificationChannel.setSound(bPushNotificationSound ? defaultSoundUri : null, null);
            defaultNotificationChannel.setLightColor(0xFBB502);
            defaultNotificationChannel.enableLights(true);
            defaultNotificationChannel.setShowBadge(true);

            notificationManager.createNotificationChannel(defaultNotificationChannel);
        }


        // Used both as PendingIntent request code and as notification ID, so a new message in a
        // thread replaces that thread's notification and its tap intent; with no thread key both
        // fall back to 0.
        int nRequestCode = (strThreadKey != null) ? strThreadKey.hashCode() : 0;

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, strChannelId)
                .setColor(0xFBB502)
                .setSmallIcon(R.drawable.ic_notification)
                .setTicker(strMsg)
                .setContentIntent(createPendingIntent(nRequestCode, strFromUser, strGroupKey))
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setStyle(msgStyle);

        // Below Android 9 a large icon is added. Before Android 5 it is the launcher icon.
        // Otherwise a group gets its image, or the default group image when that is missing or
        // cannot be decoded, cut to a circle, and a private chat gets the sender's circular image.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
        {
            // Large icon is only set below Android 9
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            {
                Bitmap bmpLargeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
                notificationBuilder.setLargeIcon(bmpLargeIcon);
            }
            else if (strGroupKey != null)
            {
                Bitmap bmpLargeIcon;
                if (strGroupImage != null)
                {
                    File groupFile = StorageHelper.getGroupFile(this, strGroupImage);
                    bmpLargeIcon = (groupFile != null) ? BitmapFactory.decodeFile(groupFile.getPath()) : null;
                }
                else
                {
                    bmpLargeIcon = null;
                }

                if (bmpLargeIcon == null)
                {
                    bmpLargeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.group_default);
                }
                bmpLargeIcon = BitmapHelper.getCircularBitmap(bmpLargeIcon);
                notificationBuilder.setLargeIcon(bmpLargeIcon);
            }
            else
            {
                notificationBuilder.setLargeIcon(bmpUserIcon);
            }
        }

        // Before channels existed, the same sound, light and priority settings go on the
        // notification itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            notificationBuilder
                    .setSound(bPushNotificationSound ? defaultSoundUri : null)
                    .setLights(0xFFFFFF00, 1000, 5000)      // Yellow color
                    .setPriority(Notification.PRIORITY_HIGH);
        }

        // Add number of pending message
        int nMsgCount = msgStyle.getMessages().size();
        // Counts the messages collected in this thread's style; for example, three messages show 3
        // followed by the new-messages text.
        if (nMsgCount > 1)
        {
            String strSubText = nMsgCount + " " + getResources().getString(R.string.notification_new_messages);
            notificationBuilder.setSubText(strSubText);
        }

        // Show the notification
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(nRequestCode, notificationBuilder.build());
    }



    /**
     * Builds the tap action: a known group with a chat opens that chat, and a sender found by
     * number with both a contact and a chat opens the private chat. Anything else opens the chat
     * list.
     */
    private PendingIntent createPendingIntent(int nRequestCode, String strFromUser, String strGroupKey)
    {
        DbStorage store = new DbStorage(this);

        if (strGroupKey != null)
        {
            DbGroup group = store.getGroupForKey(strGroupKey);
            if (group != null)
            {
                DbChat chat = store.getChatForGroup(group.getGroupId());
                if (chat != null)
                {
                    Intent startChatIntent = new Intent(this, MessageListActivity.class);
                    startChatIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startChatIntent.putExtra("ChatId", chat.getChatId());
                    startChatIntent.putExtra("Name", group.getName());
                    return PendingIntent.getActivity(this, nRequestCode, startChatIntent, 0);
                }
            }
        }
        else if (strFromUser != null)
        {
            // Stored numbers carry a leading +, so user name 12345 is looked up as +12345.
            String strNumber = "+" + strFromUser;
            DbNumber dbnNumber = store.getNumber(strNumber);
            if (dbnNumber != null)
            {
                DbContact dbcContact = store.getContact(dbnNumber.getContactId(), false);
                DbChat chat = store.getChatForContact(dbnNumber.getContactId());

                if ((dbcContact != null) && (chat != null))
                {
                    Intent startChatIntent = new Intent(this, MessageListActivity.class);
                    startChatIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startChatIntent.putExtra("ChatId", chat.getChatId());
                    startChatIntent.putExtra("Name", dbcContact.getName());
                    startChatIntent.putExtra("Number", strNumber);
                    startChatIntent.putExtra("JabberNumId", dbcContact.getJabberNumId());
                    return PendingIntent.getActivity(this, nRequestCode, startChatIntent, 0);
                }
            }
        }

        // Fallback on list activity
        Intent startChatListIntent = new Intent(this, ChatListActivity.class);
        startChatListIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The fallback always uses request code 0, so every fallback tap shares one PendingIntent.
        return PendingIntent.getActivity(this, 0, startChatListIntent, 0);
    }
}
