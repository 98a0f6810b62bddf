/*
 * Registers the user's phone number in two steps. First sendCode texts a random four-digit code to
 * the entered number and remembers the code and user. Then register checks the typed code and the
 * nickname. On a worker thread it creates the XMPP account, stores the account preferences,
 * connects the bound service and saves the vCard. The outcome returns to the UI thread in
 * onRegistered, which opens the chat list or shows an error.
 */
package ch.elletia.ajoy.registration;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import ch.elletia.ajoy.AJoyApplication;
import ch.elletia.ajoy.ChatListActivity;
import ch.elletia.ajoy.R;
import ch.elletia.ajoy.common.CountryInfo;
import ch.elletia.ajoy.common.MessageDialog;
import ch.elletia.ajoy.http.SmsGateway;
import ch.elletia.ajoy.xmpp.XMPPRegistration;
import ch.elletia.ajoy.xmpp.service.XmppServiceConnection;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Registration of the own number: a code sent by SMS proves the number, then the account is
 * created on the XMPP server, the account preferences are stored and the service connects. The
 * chat list opens once registration_done is set.
 */
public class RegisterNumberActivity extends AppCompatActivity
{
    private final XmppServiceConnection m_serviceConnection = new XmppServiceConnection(this, null);

    private Spinner m_spinnerCountry;
    private EditText m_editNumber;
    private EditText m_editCode;
    private EditText m_editName;
    private Button m_buttonRegister;
    private ProgressBar m_progressBar;
    private SmsGateway m_smsGateway;

    // Set when a code SMS goes out; the code proves the number it was sent to.
    private String m_code = null;
    /**
     * User and ISO code belong to the code that was sent and are replaced only together with it,
     * so changing the spinner or the number after sending has no effect.
     */
    private String m_user = null;
    private String m_isoCode = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_number);

        m_spinnerCountry = findViewById(R.id.spinnerRegisterCountry);
        m_editNumber = findViewById(R.id.editTextRegisterNumber);
        m_editCode = findViewById(R.id.editTextRegisterCode);
        m_editName = findViewById(R.id.editTextRegisterName);
        m_buttonRegister = findViewById(R.id.buttonRegister);
        m_progressBar = findViewById(R.id.progressBarRegister);

        // Several countries share an ISO code, so the entry is taken by its position in the list.
        List<String> countries = new ArrayList<>();
        for (CountryInfo country : CountryInfo.getCountryList())
        {
            countries.add(country.getName() + " (+" + country.getTelCode() + ")");
        }
        // The adapter positions match getCountryList(), which sendCode relies on when it looks the
        // country up by the selected position.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, countries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_spinnerCountry.setAdapter(adapter);

        // Without a listener the gateway shows its own error dialogs.
        m_smsGateway = new SmsGateway(this, m_progressBar, null);

        findViewById(R.id.buttonRegisterSendCode).setOnClickListener(v -> sendCode());
        m_buttonRegister.setOnClickListener(v -> register());
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        m_serviceConnection.bindService();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        m_serviceConnection.unbindService();
    }

    /**
     * The user name is the international number in digits, without '+'. Leading zeros of the
     * national number (the trunk prefix) are dropped.
     */
    private void sendCode()
    {
        CountryInfo country = CountryInfo.getCountryList().get(m_spinnerCountry.getSelectedItemPosition());
        // Example: tel code 41 and the input "079 123 45 67" give the digits 0791234567, then
        // 791234567 once the leading zero is gone, and the user 41791234567.
        String number = m_editNumber.getText().toString().replaceAll("[^0-9]", "").replaceFirst("^0+", "");
        String user = country.getTelCode() + number;
        // nextInt(10000) yields 0 to 9999 and %04d pads it, e.g. 42 becomes "0042", so the code
        // always has four digits; Locale.US keeps them ASCII digits.
        String code = String.format(Locale.US, "%04d", new SecureRandom().nextInt(10000));

        // A send that is still running refuses this one, and its code stays valid.
        if (m_smsGateway.sendMessage(getString(R.string.registration_sms_text, code), "+" + user))
        {
            m_code = code;
            m_user = user;
            m_isoCode = country.getIsoCode();
        }
    }

    private void register()
    {
        // The typed text must match exactly, spaces included; before any code was sent every
        // attempt fails.
        if (m_code == null || !m_code.equals(m_editCode.getText().toString()))
        {
            MessageDialog.showError(this, R.string.registration_code_invalid);
            return;
        }
        final String nickname = m_editName.getText().toString();
        // The nickname needs at least three characters; an empty field fails here too.
        if (nickname.length() < 3)
        {
            MessageDialog.showError(this, R.string.user_profile_name_invalid);
            return;
        }

        // The fields are copied before the thread starts, so a code sent in the meantime cannot
        // change the account being registered.
        final String user = m_user;
        final String isoCode = m_isoCode;
        // The button stays disabled until onRegistered, which keeps a second registration from
        // starting in parallel.
        m_buttonRegister.setEnabled(false);
        m_progressBar.setVisibility(View.VISIBLE);

        // Registering and connecting block, so both run on a worker thread.
        new Thread(() ->
        {
            final XMPPRegistration.Result result = XMPPRegistration.registerUser(user);
            boolean connected = false;
            // INFO_USER_EXISTS takes the same path as SUCCESS: the preferences are written and a
            // connection is tried.
            if (result == XMPPRegistration.Result.SUCCESS || result == XMPPRegistration.Result.INFO_USER_EXISTS)
            {
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putString(AJoyApplication.JABBER_USER_NAME_KEY, user)
                        .putString(AJoyApplication.JABBER_PASSWORD_KEY, XMPPRegistration.getPasswordForUser(user))
                        .putString(AJoyApplication.ISO_CODE_KEY, isoCode)
                        .putString(AJoyApplication.NICKNAME_KEY, nickname)
                        .apply();

                // connect() also sets auto_connect. The vCard gives other users the nickname.
                connected = m_serviceConnection.connect();
                if (connected)
                {
                    m_serviceConnection.saveVCard(nickname, isoCode, null);
                }
            }

            // The lambda needs a final copy; online stays false when the account step failed or
            // the connection did not come up.
            final boolean online = connected;
            runOnUiThread(() -> onRegistered(result, online));
        }).start();
    }

    private void onRegistered(XMPPRegistration.Result result, boolean connected)
    {
        m_buttonRegister.setEnabled(true);
        m_progressBar.setVisibility(View.INVISIBLE);

        switch (result)
        {
            case SUCCESS:
            case INFO_USER_EXISTS:
            {
                // Without a connection registration_done stays unset, so the user can try again
                // from this screen.
                if (!connected)
                {
                    MessageDialog.showError(this, R.string.connection_general_error);
                    break;
                }
                // Only this path sets registration_done, and finish() removes this screen from the
                // back stack.
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putBoolean(AJoyApplication.REGISTRATION_DONE_KEY, true).apply();
                startActivity(new Intent(this, ChatListActivity.class));
                finish();
                break;
            }
            case ERROR_TOO_QUICKLY:
            {
                MessageDialog.showError(this, R.string.registration_too_quickly);
                break;
            }
            case ERROR_SERVER_TIMEOUT:
            {
                MessageDialog.showError(this, R.string.connection_general_error);
                break;
            }
            // Any other result shows the general registration error.
            default:
            {
                MessageDialog.showError(this, R.string.registration_general_error);
                break;
            }
        }
    }
}
