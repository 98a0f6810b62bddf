/*
 * Robolectric tests of XmppService's life cycle. A service bound after registration connects on
 * its own, holds a wake lock once a screen-off broadcast starts it, survives an unbind followed by
 * a rebind within 30 seconds, and stops itself 30 seconds after the last unbind. A disconnect
 * while a failed login waits to retry must leave auto connect off. Time is moved on by idling the
 * main looper, and TestHost.reset runs after each test.
 */
package ch.elletia.ajoy.xmpp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;

import ch.elletia.ajoy.AJoyApplication;
import ch.elletia.ajoy.TestHost;
import ch.elletia.ajoy.xmpp.service.XmppService;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class XmppServiceTest
{
    private XmppService m_service;

    @After
    public void tearDown() throws Exception
    {
        TestHost.reset();
    }

    @Test
    public void staysOnlineWhileBoundAndStopsAfterTheLastUnbind()
    {
        // Registration connected once, which leaves auto connect on: the service connects by itself
        TestHost.register();
        // commit writes synchronously, so the flag is set before the service is bound.
        PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit()
                .putBoolean(AJoyApplication.AUTO_CONNECT_KEY, true).commit();
        m_service = TestHost.bindService();
        TestHost.idleUntil(m_service::isConnected, 20000);

        // The screen goes off: the receiver starts the service, which holds the phone awake
        TestHost.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(TestHost.app()).getNextStartedService();
        // Robolectric only records the start request, so onStartCommand is called by hand with the
        // recorded intent.
        m_service.onStartCommand(started, 0, 1);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // A screen binding again within 30 s keeps the service; after the last unbind it stops
        Intent intent = new Intent(TestHost.app(), XmppService.class);
        m_service.onUnbind(intent);
        // The screen binds again 10 s after the unbind and 30 more seconds then pass, 40 s in all;
        // the service must still be connected because the rebind came within 30 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        m_service.onRebind(intent);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(m_service.isConnected());

        m_service.onUnbind(intent);
        // 31 s passes the 30 s window, after which the service must stop itself and be offline.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        TestHost.idleUntil(() -> shadowOf(m_service).isStoppedBySelf(), 20000);
        assertFalse(m_service.isConnected());
    }

    @Test
    public void disconnectWhileARetryIsPendingStopsAutoConnect()
    {
        // The login fails, so the service retries later; the user then asks to go offline
        TestHost.register();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TestHost.app());
        prefs.edit().putString(AJoyApplication.JABBER_PASSWORD_KEY, "wrong").commit();
        m_service = TestHost.bindService();
        // connect(true) must fail with the wrong password written above.
        assertFalse(m_service.connect(true));
        m_service.disconnect(true);

        // 11 s of looper time lets delayed work run; auto connect must then read false even though
        // the default passed is true.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(prefs.getBoolean(AJoyApplication.AUTO_CONNECT_KEY, true));
    }
}
