/*
 * Lets the user send an SMS to a contact, prefilled with a message built from string resources,
 * the contact's name and the user's own nickname. The text goes out through SmsGateway, which
 * answers through onSmsSent or onSmsError. Both answers are posted to a handler so the dialog or
 * the finish runs on the UI thread. Success closes the screen with RESULT_OK, and a failure shows
 * a dialog whose OK closes it with RESULT_CANCELED. The XMPP service is bound while the screen is
 * resumed, with no listener.
 */
package ch.elletia.ajoy;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import ch.elletia.ajoy.http.SmsGateway;
import ch.elletia.ajoy.xmpp.service.XmppServiceConnection;

public class SendSmsActivity extends AppCompatActivity implements SmsGateway.SmsGatewayListener {

    public static final String PARAM_NUMBER = "Number";
    public static final String PARAM_NAME = "Name";

    private static final String LOG_TAG = SendSmsActivity.class.getSimpleName();

    private XmppServiceConnection m_serviceConnection = null;
    /**
     * Created during construction on the UI thread, so runnables posted here run there, whichever
     * thread the gateway calls back on.
     */
    private final Handler m_handler = new Handler();
    /**
     * Each runnable is built once and reused for every post.
     */
    private final Runnable m_showSendError = this::showSendError;
    private final Runnable m_closeActivity = () -> closeActivity(true);
    private TextView m_txtTo;
    private EditText m_editMessage;
    private Button m_butSend;
    private ProgressBar m_progressBar;
    private String m_name;
    private String m_number;

    private SmsGateway m_smsGateway;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_sms);
        // The null listener means the binding is kept without receiving any binding callbacks.
        m_serviceConnection = new XmppServiceConnection(this, null);
        m_name = getIntent().getStringExtra(PARAM_NAME);
        m_number = getIntent().getStringExtra(PARAM_NUMBER);

        m_progressBar = findViewById(R.id.progressBarSendSms);
        m_butSend = findViewById(R.id.buttonSendSmsSend);
        m_txtTo = findViewById(R.id.TextViewSendSmsTo);
        m_editMessage = findViewById(R.id.editTextSendSmsMessage);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // setImportantForAutofill exists only from API 26, hence the version check; it keeps
            // autofill away from the message text.
            m_editMessage.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }

        // The gateway gets the progress bar and this activity as its listener for the sent and
        // error callbacks.
        m_smsGateway = new SmsGateway(this, m_progressBar, this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getResources().getString(R.string.send_sms_title));

        // set who we are writing to
        String to = getResources().getText(R.string.send_sms_to) + ": " + m_name + " (" + m_number + ")";
        m_txtTo.setText(to);

        // set message
        String nickname = PreferenceManager.getDefaultSharedPreferences(
                this).getString("nickname", "");
        // send_sms_line1 is a format string that takes the contact name. Three lines follow, then
        // the nickname on its own line, which is left empty when no nickname is set.
        String message = String.format(getResources().getString(R.string.send_sms_line1), m_name) + "\n" +
                getResources().getString(R.string.send_sms_line2) + "\n" +
                getResources().getString(R.string.send_sms_line3) + "\n" +
                nickname;
        m_editMessage.setText(message);

        m_butSend.setOnClickListener(view -> {
            String text = m_editMessage.getText().toString();
            int len = text.length();
            // A text over 160 characters is refused: at 161 characters the dialog shows 161 and
            // nothing is sent.
            if (len > 160) {
                showTextError(len);
            } else {
                m_smsGateway.sendMessage(text, m_number);
                // activity closes when we receive a success or failure callback
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        Log.v(LOG_TAG, "onResume");
        super.onResume();
        m_serviceConnection.bindService();
    }

    @Override
    protected void onPause() {
        Log.v(LOG_TAG, "onPause");
        super.onPause();
        m_serviceConnection.unbindService();
    }


    @Override
    public void onSmsSent() {
        m_handler.post(m_closeActivity);
    }

    @Override
    public void onSmsError() {
        m_handler.post(m_showSendError);
    }

    private void showTextError(int len) {
        // The error string is formatted with the actual length, so the user sees how far over the
        // limit the text is.
        String message =  String.format(getResources().getString(R.string.send_sms_text_error), len);
        AlertDialog.Builder builder = new AlertDialog.Builder(SendSmsActivity.this);
        builder.setMessage(message)
                .setPositiveButton(R.string.button_ok, null);
        builder.create().show();
    }

    private void showSendError() {
        // A screen that is closing or already destroyed, e.g. by a rotation, has no window for the
        // dialog.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(SendSmsActivity.this);
        builder.setMessage(R.string.send_sms_send_error)
                .setPositiveButton(R.string.button_ok, (dialog, id) -> closeActivity(false));
        builder.create().show();
    }

    private void closeActivity(boolean ok) {
        Intent result = new Intent();
        // The result intent carries no data, so the caller can only tell outcomes apart by the
        // result code.
        setResult(ok ? RESULT_OK : RESULT_CANCELED, result);
        finish();
    }

}
