/*
 * Drives the app's push handling under Robolectric. Each test builds a data map, hands it to a
 * freshly created FcmMessagingService and inspects the shadow NotificationManager: what was
 * posted, on which channel, and which chat the tap intent carries. The group test seeds groups and
 * chats through DbStorage before pushing, so each group key maps to a chat with its push settings.
 * The token test builds FcmHelper's nested background task by reflection. It then polls a text
 * record under TestHost.SERVERS until the subscribe lines appear. Notifications and host state are
 * cleared after every test, so counts start at zero.
 */
package ch.elletia.ajoy.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ch.elletia.ajoy.MessageListActivity;
import ch.elletia.ajoy.TestHost;
import ch.elletia.ajoy.storage.DbContact;
import ch.elletia.ajoy.storage.DbGroup;
import ch.elletia.ajoy.storage.DbNumber;
import ch.elletia.ajoy.storage.DbStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FcmTest
{
    /**
     * Field initialisers run once per test instance, so each test gets its own DbStorage and
     * manager handle on the shared TestHost application.
     */
    private final DbStorage m_dbs = new DbStorage(TestHost.app());
    private final NotificationManager m_notifications =
            (NotificationManager) TestHost.app().getSystemService(Context.NOTIFICATION_SERVICE);

    @After
    public void tearDown() throws Exception
    {
        // Notifications are cleared before the host reset, so the next test's index 0 and size
        // checks see only its own posts.
        FcmMessagingService.clearNotifications(TestHost.app());
        TestHost.reset();
    }

    @Test
    public void pushShowsItsNotificationAndTheTapOpensTheChat()
    {
        TestHost.register();
        DbContact contact = new DbContact("Bob");
        assertTrue(m_dbs.insertContact(contact));
        DbNumber number = new DbNumber(contact.getContactId(), "mobile", "+41790000001");
        assertTrue(m_dbs.insertNumber(number));
        // The contact points at the number whose digits match the pushed from-user, which is what
        // the tap's chat id is expected to follow.
        contact.setJabberNumId(number.getNumberId());
        assertTrue(m_dbs.updateContact(contact));
        // The second argument is the group side, -1 here, the reverse of newGroup's call, so this
        // is a contact chat.
        long chatId = TestHost.newChat(contact.getContactId(), -1L);

        push("Bob: Hello", "Bob", "Hello", "41790000001", null);

        // Index 0 is this push's notification, since tearDown left the manager empty.
        Notification notification = shadowOf(m_notifications).getAllNotifications().get(0);
        List<NotificationCompat.MessagingStyle.Message> messages = NotificationCompat.MessagingStyle
                .extractMessagingStyleFromNotification(notification).getMessages();
        assertEquals("Hello", messages.get(0).getText());
        assertEquals("Bob", messages.get(0).getPerson().getName());
        // The content intent is a PendingIntent; the shadow exposes the Intent it wraps, and a
        // missing chat id would read as the default -1.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MessageListActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(chatId, tap.getLongExtra(MessageListActivity.PARAM_CHAT_ID, -1));
    }

    @Test
    public void groupPushHonoursTheGroupsMute()
    {
        TestHost.register();
        DbGroup off = newGroup("41790000001-Android-1");
        // One group has push mode OFF, the other keeps its mode but is muted.
        off.setPushMode(DbGroup.PushModeType.OFF);
        assertTrue(m_dbs.updateGroup(off));
        DbGroup muted = newGroup("41790000001-Android-2");
        muted.setPushMute(true);
        assertTrue(m_dbs.updateGroup(muted));

        push("'Ann@Team' Hi", "Ann@Team", "Hi", "41790000001", off.getKey());
        // OFF suppresses the notification entirely, so the manager is still empty.
        assertEquals(0, shadowOf(m_notifications).size());

        push("'Ann@Team' Hi", "Ann@Team", "Hi", "41790000001", muted.getKey());
        Notification notification = shadowOf(m_notifications).getAllNotifications().get(0);
        // A muted group still notifies, but on a channel named by the group key whose sound is
        // null.
        assertEquals(muted.getKey(), notification.getChannelId());
        assertNull(m_notifications.getNotificationChannel(muted.getKey()).getSound());
        // The tap opens the group's chat, the one newGroup created for this group id.
        assertEquals(m_dbs.getChatForGroup(muted.getGroupId()).getChatId(), shadowOf(notification.contentIntent)
                .getSavedIntent().getLongExtra(MessageListActivity.PARAM_CHAT_ID, -1));
    }

    /**
     * The token comes from Google Play services, which this host lacks: from the token on, the
     * app's own task subscribes it with the push service, and a new token replaces the old one.
     */
    @Test
    public void tokenSubscriptionReachesThePushService() throws Exception
    {
        // register returns the user name that the record lines are keyed on.
        String user = TestHost.register();
        subscribe("tokenA-" + user);
        // Record lines are tab-separated: action, the type "gcm", user and token; idleUntil polls
        // for up to 20000 ms.
        TestHost.idleUntil(() -> pushRecord().contains("subscribe\tgcm\t" + user + "\ttokenA-" + user), 20000);
        // The preference flag is waited for separately, so the first subscription has completed
        // before the second token is sent.
        TestHost.idleUntil(() -> PreferenceManager.getDefaultSharedPreferences(TestHost.app())
                .getBoolean("push_subscription_done", false), 20000);

        subscribe("tokenB-" + user);
        TestHost.idleUntil(() -> pushRecord().contains("subscribe\tgcm\t" + user + "\ttokenB-" + user), 20000);
        // No wait here: the unsubscribe of the first token is asserted once the second token's
        // subscribe line is present.
        assertTrue(pushRecord().contains("unsubscribe\tgcm\t" + user + "\ttokenA-" + user));
    }

    /**
     * Builds the payload as the push arrives and feeds it straight to onMessageReceived; a null
     * groupKey leaves out the group-key entry, making it a one-to-one push.
     */
    private void push(String msg, String name, String text, String fromUser, String groupKey)
    {
        Map<String, String> data = new HashMap<>();
        data.put("msg", msg);
        data.put("msg-name", name);
        data.put("msg-text", text);
        data.put("from-user", fromUser);
        if (groupKey != null)
        {
            data.put("group-key", groupKey);
        }
        // A new service per push, built through Robolectric so its onCreate has run.
        FcmMessagingService service = Robolectric.buildService(FcmMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("push@fcm.example").setData(data).build());
    }

    private DbGroup newGroup(String key)
    {
        // The group's owner has the same digits as the pushes' from-user; the key later names the
        // notification channel.
        DbGroup group = new DbGroup("41790000001", "Team", key, null);
        assertTrue(m_dbs.insertGroup(group));
        // Also creates the group's chat, which getChatForGroup finds later.
        TestHost.newChat(-1L, group.getGroupId());
        return group;
    }

    /** What FcmHelper does with the token Firebase hands it. */
    @SuppressWarnings("unchecked")
    private static void subscribe(String token) throws Exception
    {
        // The nested class is looked up by its binary name with "$" and needs a Context and the
        // token.
        Constructor<?> task = Class.forName(FcmHelper.class.getName() + "$SubscribePushBackgroundTask")
                .getDeclaredConstructor(Context.class, String.class);
        // setAccessible allows calling the non-public constructor; the instance is then started as
        // an ordinary AsyncTask.
        task.setAccessible(true);
        ((AsyncTask<Void, Void, Integer>) task.newInstance(TestHost.app(), token)).execute();
    }

    /** The push service stand-in's record, next to the servers' trust store. */
    private static String pushRecord()
    {
        // A missing file and any read failure both yield "", so polling callers simply keep
        // waiting.
        File file = new File(TestHost.SERVERS, "push.txt");
        try
        {
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        }
        catch (Exception e)
        {
            return "";
        }
    }
}
