/*
 * Shared fixtures for the Robolectric tests that run against live XMPP and upload servers.
 * register() creates a server account and writes the preferences a finished registration leaves.
 * bindService() routes the app's binds to a real XmppService, and otherPhone() logs a second user
 * in with Smack. chatWith() and newChat() put contacts and chats straight into the database.
 * Services and connections are kept in static lists so that reset(), once per test, can close them
 * and clear the static caches, because each test gets a fresh application and database.
 */
package ch.elletia.ajoy;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import ch.elletia.ajoy.storage.DbChat;
import ch.elletia.ajoy.storage.DbContact;
import ch.elletia.ajoy.storage.DbNumber;
import ch.elletia.ajoy.storage.DbStorage;
import ch.elletia.ajoy.storage.database.DatabaseHelper;
import ch.elletia.ajoy.xmpp.XMPPRegistration;
import ch.elletia.ajoy.xmpp.service.XmppService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in the tests: a registered user, the bound XMPP service, the other phone
 * (a Smack client) and waiting for the app's background work. The servers run from
 * stubs/server/servers.sh.
 */
public final class TestHost
{
    /** The servers' run folder: uploads, and the SMS and push records of the stand-ins. */
    public static final File SERVERS = new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile();

    // Users are numbered on from the clock, so runs against the same server data do not meet
    private static final AtomicLong NEXT_USER = new AtomicLong(System.currentTimeMillis() / 10 % 9000000);

    // What a test opened, closed again by reset()
    private static final List<XmppService> SERVICES = new ArrayList<>();
    /**
     * Both lists live as long as the JVM, so without reset() a test would inherit the previous
     * test's open connections.
     */
    private static final List<XMPPTCPConnection> PHONES = new ArrayList<>();

    private TestHost()
    {
    }

    /** A new phone user name: digits of an international number, no '+'. */
    public static String newUser()
    {
        // The result always has seven digits after the prefix. For example, a counter value of
        // 1234567 gives 2234567 and the user 41792234567. The modulo keeps the sum at or below
        // 9999999 even after the counter passes 9000000.
        return "4179" + (1000000 + NEXT_USER.getAndIncrement() % 9000000);
    }

    /** Creates the account and leaves the preferences as the registration screen does. */
    public static String register()
    {
        String user = newUser();
        // The phone's shared storage is there, as on a device
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The account is created on the live server; any result but SUCCESS fails the test before
        // the preferences are written.
        assertEquals(XMPPRegistration.Result.SUCCESS, XMPPRegistration.registerUser(user));
        // commit() writes synchronously, so a screen started right after reads these values.
        // substring(8) of the eleven-character user is its last three digits, so 41792234567 gets
        // the nickname Me567.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString(AJoyApplication.JABBER_USER_NAME_KEY, user)
                .putString(AJoyApplication.JABBER_PASSWORD_KEY, XMPPRegistration.getPasswordForUser(user))
                .putString(AJoyApplication.ISO_CODE_KEY, "CH")
                .putString(AJoyApplication.NICKNAME_KEY, "Me" + user.substring(8))
                .putBoolean(AJoyApplication.REGISTRATION_DONE_KEY, true)
                .commit();
        return user;
    }

    /** The real service, handed to every screen that binds it, as Android does. */
    public static XmppService bindService()
    {
        // An emulator's fingerprint: the app then runs without Google Play services
        ShadowBuild.setFingerprint("generic/sdk/generic:15/AJOY/1:userdebug/test-keys");
        XmppService service = Robolectric.buildService(XmppService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), XmppService.class),
                service.onBind(new Intent(app(), XmppService.class)));
        // Recorded so that reset() disconnects it.
        SERVICES.add(service);
        return service;
    }

    /** Another phone: a registered account logged in with a Smack client and present. */
    public static XMPPTCPConnection otherPhone(String user) throws Exception
    {
        // The result is not checked here; the login below must succeed, and it throws otherwise.
        XMPPRegistration.registerUser(user);
        // setSendPresence(false) stops Smack from sending presence during login; the available
        // presence is sent explicitly once the session is up.
        XMPPTCPConnection connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(user, XMPPRegistration.getPasswordForUser(user))
                .setXmppDomain(XmppService.XMPP_DOMAIN)
                .setHost(XmppService.XMPP_SERVER)
                .setPort(XmppService.XMPP_PORT)
                .setKeystoreType(null)
                .setSendPresence(false)
                .build());
        // Added before connecting, so reset() also closes a connection whose connect or login
        // throws.
        PHONES.add(connection);
        connection.connect().login();
        connection.sendStanza(new Presence(Presence.Type.available));
        return connection;
    }

    /** A chat with a contact "Anna Test" of the number +user, registered or not; its intent. */
    public static Intent chatWith(String user, boolean registered)
    {
        // The ids of the rows are read after each insert, and the later rows use them: the number
        // and the chat both point at the contact.
        DbStorage storage = new DbStorage(TestHost.app());
        DbContact contact = new DbContact("Anna Test");
        storage.insertContact(contact);
        DbNumber number = new DbNumber(contact.getContactId(), "mobile", "+" + user);
        storage.insertNumber(number);
        // Only a registered number becomes the contact's jabber number; otherwise the intent
        // carries -1 as the jabber number id.
        if (registered)
        {
            contact.setJabberNumId(number.getNumberId());
            storage.updateContact(contact);
        }
        DbChat chat = new DbChat();
        chat.setContactId(contact.getContactId());
        storage.insertChat(chat);
        return new Intent(TestHost.app(), MessageListActivity.class)
                .putExtra(MessageListActivity.PARAM_CHAT_ID, chat.getChatId())
                .putExtra(MessageListActivity.PARAM_NAME, "Anna Test")
                .putExtra(MessageListActivity.PARAM_NUMBER, "+" + user)
                .putExtra(MessageListActivity.PARAM_JAB_NUM_ID, registered ? number.getNumberId() : -1L);
    }

    /** A chat of a contact (or of a group) as the lists leave it; -1 for the other. */
    public static long newChat(long contactId, long groupId)
    {
        DbChat chat = new DbChat();
        chat.setContactId(contactId);
        chat.setGroupId(groupId);
        // Fails the test if the insert reports failure; the chat's id is read only after the
        // insert.
        assertTrue(new DbStorage(app()).insertChat(chat));
        return chat.getChatId();
    }

    /** Runs the main looper until the condition holds; background work goes on meanwhile. */
    public static void idleUntil(BooleanSupplier condition, long timeoutMs)
    {
        // The timeout is checked before each idle, so the condition is always tested at least
        // once. With 50 ms sleeps, a 5000 ms timeout allows at most about 100 rounds.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                fail("Timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try
            {
                // The sleep gives the app's other threads time to progress between looper runs.
                Thread.sleep(50);
            }
            catch (InterruptedException e)
            {
                // The interrupt flag is restored and the wait goes on.
                Thread.currentThread().interrupt();
            }
        }
        // One last idle runs what was posted when the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Disconnects the services and phones the test opened and forgets the app's singletons: each
     * test has an application and a database of its own.
     */
    public static void reset() throws Exception
    {
        // Phones are closed first, then services, then the database helper. Each list is emptied
        // so the next test starts with none.
        for (XMPPTCPConnection phone : PHONES)
        {
            phone.disconnect();
        }
        PHONES.clear();
        for (XmppService service : SERVICES)
        {
            service.disconnect(false);
        }
        SERVICES.clear();
        DatabaseHelper.shutdown();
        forgetFolders();
        // Each named class must hold a static field m_instance. Setting it to null makes the next
        // use build a new instance for the new application. A missing class or field makes reset()
        // throw.
        for (String name : new String[] {"storage.avatar.AvatarCache", "storage.BuddyStatus", "storage.UserDictionary",
                "storage.EditorCache", "storage.RosterStorage", "utilities.CommandManager"})
        {
            Field field = Class.forName("ch.elletia.ajoy." + name).getDeclaredField("m_instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** FileProvider keeps the folders of the first test's phone, where each test has its own. */
    public static void forgetFolders() throws Exception
    {
        // FileProvider's static sCache maps authorities to path strategies built from the first
        // application's folders. Clearing it makes the next lookup build them again for the
        // current application.
        Field folders = FileProvider.class.getDeclaredField("sCache");
        folders.setAccessible(true);
        ((Map<?, ?>) folders.get(null)).clear();
    }

    /**
     * The current test's application, which Robolectric replaces for each test.
     */
    public static Application app()
    {
        return RuntimeEnvironment.getApplication();
    }
}
