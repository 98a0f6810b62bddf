/*
 * Runs the HTTP helpers against the test servers and checks what each one produces. These are file
 * upload, download and erase, the user lookup with vCard nicknames, the daily notice text, the SMS
 * gateway and the push subscription. The SMS and push requests are checked by reading the files
 * those servers write under TestHost.SERVERS. TestHost.reset runs after every test, and names come
 * from TestHost.newUser so runs do not collide on the servers.
 */
package ch.elletia.ajoy.http;

import android.app.Activity;

import androidx.preference.PreferenceManager;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import ch.elletia.ajoy.AJoyApplication;
import ch.elletia.ajoy.TestHost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BackendTest
{
    // The SMS and push stand-ins record their requests next to the trust store of the servers
    private static final File SERVERS = TestHost.SERVERS;

    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    @After
    public void tearDown() throws Exception
    {
        // Runs after every test, so the servers and app state start fresh for the next one.
        TestHost.reset();
    }

    @Test
    public void uploadOfTwoCopiesIsDownloadedAndErasedOneByOne() throws Exception
    {
        File source = m_folder.newFile("photo.jpg");
        // The payload holds a fresh user name, so the bytes read back can only come from this
        // upload.
        byte[] data = ("photo of " + TestHost.newUser()).getBytes();
        Files.write(source.toPath(), data);
        String name = "up" + TestHost.newUser();

        // Asking for 2 copies stores them on the server as name-1.jpg and name-2.jpg, the names
        // the following lines download and erase.
        assertTrue(FileUpload.upload(source.getPath(), name + ".jpg", 2));
        File target = new File(m_folder.getRoot(), "down.jpg");
        assertTrue(FileDownload.download(name + "-2.jpg", target.getPath()));
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));

        assertTrue(FileErase.erase(name + "-1.jpg"));
        // Erasing a second time returns false, and so does downloading the erased copy; copy -2
        // stays downloadable, so each copy is a separate file.
        assertFalse(FileErase.erase(name + "-1.jpg"));
        assertFalse(FileDownload.download(name + "-1.jpg", target.getPath()));
        assertTrue(FileDownload.download(name + "-2.jpg", target.getPath()));
    }

    @Test
    public void lookupFindsTheRegisteredNumbersAndTheirNicknames() throws Exception
    {
        String known = TestHost.newUser();
        String unknown = TestHost.newUser();
        // A real login as the known user, which registers it and lets it save a vCard nickname
        // before disconnecting.
        XMPPTCPConnection other = TestHost.otherPhone(known);
        VCard vCard = new VCard();
        vCard.setNickName("Nina");
        VCardManager.getInstanceFor(other).saveVCard(vCard);
        other.disconnect();

        // INDEX_JABBER returns the positions in the input list of the registered numbers: known is
        // at position 1, unknown is absent. NICKNAME returns one entry per input, with "" for a
        // user without one.
        assertEquals(Arrays.asList(1), JabberDbLookup.lookupUsersSync(Arrays.asList(unknown, known), JabberDbLookup.LookupType.INDEX_JABBER));
        assertEquals(Arrays.asList("", "Nina"), JabberDbLookup.lookupUsersSync(Arrays.asList(unknown, known), JabberDbLookup.LookupType.NICKNAME));
    }

    @Test
    public void dailyNoticeGreetsTheUserByNickname()
    {
        // commit() writes the preference synchronously, so fetchText already sees the nickname.
        PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit().putString(AJoyApplication.NICKNAME_KEY, "Lea").commit();
        assertEquals("Hello Lea, welcome back! Send a photo to a friend today.", new DailyNotice(TestHost.app()).fetchText());
    }

    @Test
    public void smsAndPushSubscriptionReachTheGateways() throws Exception
    {
        String user = TestHost.newUser();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SmsGateway gateway = new SmsGateway(activity, null, null);
        assertTrue(gateway.sendMessage("Join me", "+" + user));
        // The gateway sends asynchronously; the SMS server appends a line of number, tab and text,
        // which is polled for up to 20 s.
        TestHost.idleUntil(() -> lines("sms.txt").contains("+" + user + "\tJoin me"), 20000);
        assertEquals(SmsGateway.ERROR_NONE, gateway.getErrorCode());

        // The caller drops its gateway while a send runs: the listener still gets the result
        boolean[] sent = {false};
        SmsGateway dropped = new SmsGateway(activity, null, new SmsGateway.SmsGatewayListener()
        {
            @Override
            public void onSmsSent()
            {
                sent[0] = true;
            }

            @Override
            public void onSmsError()
            {
            }
        });
        assertTrue(dropped.sendMessage("Join me too", "+" + user));
        // Reflection reaches the gateway's running task and clears its weak reference to the
        // gateway, as if the gateway had been collected; the listener must still be called.
        Field task = SmsGateway.class.getDeclaredField("m_task");
        task.setAccessible(true);
        Field refGateway = task.getType().getDeclaredField("m_refSmsGateway");
        refGateway.setAccessible(true);
        ((WeakReference<?>) refGateway.get(task.get(dropped))).clear();
        TestHost.idleUntil(() -> sent[0], 20000);

        assertTrue(PushSubscription.subscribe(user, "token" + user));
        // The push server logs each request as the action, the service "gcm", the user and the
        // token, separated by tabs.
        assertTrue(lines("push.txt").contains("subscribe\tgcm\t" + user + "\ttoken" + user));
    }

    private static List<String> lines(String name)
    {
        try
        {
            File file = new File(SERVERS, name);
            // A missing file reads as an empty list, so a polling condition just stays false until
            // the server has written it.
            return file.exists() ? Files.readAllLines(file.toPath()) : List.of();
        }
        catch (java.io.IOException e)
        {
            // A read error becomes a test failure instead of a checked exception the caller would
            // have to declare.
            throw new AssertionError(e);
        }
    }
}
