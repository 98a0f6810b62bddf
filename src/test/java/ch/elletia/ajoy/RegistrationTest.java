/*
 * Drives the registration screen end to end: choose a country, type a local number, request a
 * code, read that code from the SMS log the servers write, then register. One test expects
 * success, ending on the chat list with a connected service and saved preferences. Another expects
 * a wrong code to be refused with nothing saved. A third calls XMPPRegistration directly and
 * expects a second registration of the same user to be reported as existing.
 */
package ch.elletia.ajoy;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import ch.elletia.ajoy.common.CountryInfo;
import ch.elletia.ajoy.registration.RegisterNumberActivity;
import ch.elletia.ajoy.xmpp.XMPPRegistration;
import ch.elletia.ajoy.xmpp.service.XmppService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest
{
    // The SMS stand-in records "<to>\t<text>" lines next to the trust store of the servers
    private static final File SMS_FILE = new File(TestHost.SERVERS, "sms.txt");

    private XmppService m_service;

    @After
    public void tearDown() throws Exception
    {
        TestHost.reset();
    }

    @Test
    public void newUserRegistersAndEndsOnTheChatListConnected()
    {
        m_service = TestHost.bindService();
        Activity activity = Robolectric.buildActivity(RegisterNumberActivity.class).setup().get();
        // The first two characters of newUser are dropped. The digits are typed with a leading 0,
        // yet the SMS must go to +355 and the same digits, so the screen has to drop the zero and
        // add the dial code.
        String number = TestHost.newUser().substring(2);
        String code = sendCode(activity, "Albania", "0" + number, "+355" + number);

        ((EditText) activity.findViewById(R.id.editTextRegisterCode)).setText(code);
        ((EditText) activity.findViewById(R.id.editTextRegisterName)).setText("Arta");
        activity.findViewById(R.id.buttonRegister).performClick();
        // Registering ends by finishing this screen; up to 60 seconds are allowed.
        TestHost.idleUntil(activity::isFinishing, 60000);

        // The chat list is built from the intent the registration screen started.
        Intent intent = shadowOf(TestHost.app()).getNextStartedActivity();
        Activity chatList = Robolectric.buildActivity(ChatListActivity.class, intent).setup().get();
        assertFalse(chatList.isFinishing());
        assertTrue(m_service.isConnected());
        // The saved user name is the dial code and number without the plus, and the saved ISO code
        // matches the chosen country.
        assertEquals("355" + number, PreferenceManager.getDefaultSharedPreferences(chatList).getString(AJoyApplication.JABBER_USER_NAME_KEY, ""));
        assertEquals("AL", PreferenceManager.getDefaultSharedPreferences(chatList).getString(AJoyApplication.ISO_CODE_KEY, ""));
    }

    @Test
    public void codeGoesToTheCountrysNumberAndOnlyThatCodeRegisters()
    {
        TestHost.bindService();
        Activity activity = Robolectric.buildActivity(RegisterNumberActivity.class).setup().get();
        String number = TestHost.newUser().substring(2);
        String code = sendCode(activity, "Indonesia", "0" + number, "+62" + number);

        ((EditText) activity.findViewById(R.id.editTextRegisterCode)).setText(code.equals("0000") ? "0001" : "0000");
        ((EditText) activity.findViewById(R.id.editTextRegisterName)).setText("Dewi");
        activity.findViewById(R.id.buttonRegister).performClick();
        // Waits up to 5 seconds for any dialog; the next line checks that it shows the
        // invalid-code message.
        TestHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 5000);

        assertEquals(activity.getString(R.string.registration_code_invalid), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(activity.isFinishing());
        // A refused code must leave no user name in the preferences.
        assertNull(PreferenceManager.getDefaultSharedPreferences(activity).getString(AJoyApplication.JABBER_USER_NAME_KEY, null));
    }

    @Test
    public void registerUserTellsANewUserFromAnExistingOne()
    {
        String user = TestHost.newUser();
        assertEquals(XMPPRegistration.Result.SUCCESS, XMPPRegistration.registerUser(user));
        // The same name registered twice: the first call creates the user, the second must report
        // INFO_USER_EXISTS.
        assertEquals(XMPPRegistration.Result.INFO_USER_EXISTS, XMPPRegistration.registerUser(user));
    }

    /** Picks the country, types the number, sends the code and reads it from the SMS sent to the expected number. */
    private static String sendCode(Activity activity, String country, String typed, String expectedTo)
    {
        List<CountryInfo> countries = CountryInfo.getCountryList();
        // The spinner position is the country's index in getCountryList(), so the spinner must
        // list countries in that same order.
        for (int i = 0; i < countries.size(); i++)
        {
            if (countries.get(i).getName().equals(country))
            {
                ((Spinner) activity.findViewById(R.id.spinnerRegisterCountry)).setSelection(i);
            }
        }
        ((EditText) activity.findViewById(R.id.editTextRegisterNumber)).setText(typed);
        activity.findViewById(R.id.buttonRegisterSendCode).performClick();

        String[] sms = new String[1];
        // The one-element array lets the lambda store the line it found; polling goes on until an
        // SMS to expectedTo appears.
        TestHost.idleUntil(() -> (sms[0] = lastSmsTo(expectedTo)) != null, 20000);
        // The code is taken as the last four characters of that line.
        return sms[0].substring(sms[0].length() - 4);
    }

    private static String lastSmsTo(String to)
    {
        try
        {
            List<String> lines = SMS_FILE.exists() ? Files.readAllLines(SMS_FILE.toPath()) : List.of();
            // Scans from the end so that the newest SMS to the number wins, for example after the
            // code was requested again.
            for (int i = lines.size() - 1; i >= 0; i--)
            {
                // The tab is part of the match, so a line for +3551234 is not taken for +355123.
                if (lines.get(i).startsWith(to + "\t"))
                {
                    return lines.get(i);
                }
            }
            return null;
        }
        catch (java.io.IOException e)
        {
            // A read error fails the test at once instead of being polled over until the timeout.
            throw new AssertionError(e);
        }
    }
}
