/*
 * Sends an SMS through an HTTPS backend on a background task and reports the outcome back to the
 * UI. sendMessage starts a new HttpPostTask unless one is still pending or running. That task
 * shows the progress bar, posts the recipient and message text as a Basic-authenticated form body,
 * and maps the outcome to one of the ERROR_ codes. On the UI thread it then stores the code in the
 * gateway, hides the progress bar, and either calls the listener or, when no listener is left,
 * shows an error dialog. The task holds only weak references, so it never keeps the gateway,
 * activity, bar or listener alive.
 */
package ch.elletia.ajoy.http;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import ch.elletia.ajoy.R;
import ch.elletia.ajoy.common.MessageDialog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONObject;

public final class SmsGateway {

    // Error codes of the SMS send method
    public static final int ERROR_NONE    = 0;
    /**
     * ERROR_BUSY is set synchronously by sendMessage, ERROR_FATAL is returned for a wrong
     * parameter count, and the other codes come from the background request.
     */
    public static final int ERROR_BUSY    = 1;
    public static final int ERROR_CLIENT  = 2;
    public static final int ERROR_GATEWAY = 3;
    public static final int ERROR_LOCKED  = 4;
    public static final int ERROR_FATAL   = 5;


    /**
     * Timeouts are in milliseconds.
     */
    private static final int TIMEOUT_READ = 15000;
    private static final int TIMEOUT_CONNECT = 10000;
    private static final String URL_SEND_SMS =  "https://backend.example/sms/send_sms.php";
    private static final String LOG_TAG = SmsGateway.class.getSimpleName();

    /**
     * These are handed to every new task, which keeps only weak references to them.
     */
    private final Activity m_activity;
    private final ProgressBar m_progressBar;
    private final SmsGatewayListener m_listener;

    /**
     * sendMessage resets this to ERROR_NONE and the task overwrites it when it finishes, so it
     * reads ERROR_NONE while a send is still in flight.
     */
    private int m_errorCode = ERROR_NONE;
    /**
     * The most recent task, kept so a second send can be refused while it is not yet FINISHED.
     */
    private HttpPostTask m_task = null;


    public SmsGateway(Activity activity, ProgressBar progressBar, SmsGatewayListener listener) {
        m_activity = activity;
        m_progressBar = progressBar;
        m_listener = listener;
    }


    public int getErrorCode() {
        return m_errorCode;
    }


    /**
     * A true return means only that the task was started; delivery is reported later through the
     * listener or getErrorCode().
     */
    public Boolean sendMessage(String smsbody, String recipient) {

        m_errorCode = ERROR_NONE;

        // A new task is created each time because an AsyncTask instance can be executed only once;
        // a PENDING or RUNNING task makes the call busy.
        if (m_task == null || m_task.getStatus() == AsyncTask.Status.FINISHED) {
            m_task = new HttpPostTask(this, m_activity, m_progressBar, m_listener);
            // Argument order matters: doInBackground reads param[0] as the body and param[1] as
            // the recipient.
            m_task.execute(smsbody, recipient);
            return true;
        }
        else {
            // The still-running task will replace this value with its own result when it
            // completes.
            m_errorCode = ERROR_BUSY;
            Log.e(LOG_TAG, "SMS sending not possible. Send is already in progress.");
            return false;
        }
    }


    // Transform JSON object into URI Query String
    private static String getPostDataString(JSONObject params) throws Exception {

        // Same encoder as the push code: {"to":"+41...","msg":"Hi there"} becomes
        // to=%2B41...&msg=Hi+there, with "+" escaped and spaces turned into "+".
        StringBuilder result = new StringBuilder();
        boolean first = true;
        Iterator<String> itr = params.keys();

        while(itr.hasNext()){

            String key= itr.next();
            Object value = params.get(key);

            if (first) first = false;
            else result.append("&");

            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(value.toString(), "UTF-8"));

        }

        return result.toString();
    }




    //
    // Listener interface
    //

    public interface SmsGatewayListener {

        /**
         * onSmsSent fires for ERROR_NONE and onSmsError for any other code; the specific reason is
         * available from getErrorCode().
         */
        void onSmsSent();
        void onSmsError();

    }




    //
    // Execute HTTP requests in a background thread
    //

    private static class HttpPostTask extends AsyncTask<String, Void, Integer> {

        /**
         * Any of these may be cleared by the time the task runs, so each get() is null-checked
         * before use.
         */
        private final WeakReference<SmsGateway> m_refSmsGateway;
        private final WeakReference<Activity> m_refActivity;
        private final WeakReference<ProgressBar> m_refProgressBar;
        private final WeakReference<SmsGatewayListener> m_refListener;


        public HttpPostTask(SmsGateway smsGateway, Activity activity, ProgressBar progressBar, SmsGatewayListener listener) {
            this.m_refSmsGateway = new WeakReference<>(smsGateway);
            this.m_refActivity = new WeakReference<>(activity);
            this.m_refProgressBar = new WeakReference<>(progressBar);
            this.m_refListener = new WeakReference<>(listener);
        }


        /**
         * Runs on the UI thread before doInBackground starts.
         */
        @Override
        protected void onPreExecute() {

            // Activate progress bar in UI
            if (m_refProgressBar.get() != null)
                m_refProgressBar.get().setVisibility(View.VISIBLE);
        }


        @Override
        protected Integer doInBackground(String... param) {

            // Guards the positional parameter layout that sendMessage relies on.
            if (param.length != 2) return SmsGateway.ERROR_FATAL;

            String smsbody = param[0];
            String recipient = param[1];

            int resultCode = ERROR_NONE;
            HttpURLConnection con = null;
            BufferedReader bufferedReader = null;
            BufferedWriter bufferedWriter = null;

            try {
                URL url = new URL(URL_SEND_SMS);
                con = (HttpURLConnection)url.openConnection();
                con.setReadTimeout(TIMEOUT_READ);
                con.setConnectTimeout(TIMEOUT_CONNECT);
                con.setRequestMethod("POST");
                con.setDoInput(true);
                con.setDoOutput(true);

                String authorization =
                        "Basic " + Base64.encodeToString("SMS_USER:SMS_PASSWORD".getBytes(), Base64.NO_WRAP);
                con.setRequestProperty("Authorization", authorization);

                // Add parameters
                JSONObject jsonParam = new JSONObject();
                // The backend reads the recipient from "to" and the text from "msg".
                jsonParam.put("to", recipient);
                jsonParam.put("msg", smsbody);
                OutputStream os = con.getOutputStream();
                bufferedWriter = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                bufferedWriter.write(getPostDataString(jsonParam));
                bufferedWriter.flush();

                // Send request...
                if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.e(LOG_TAG, "SMS Gateway error: " + con.getResponseMessage());
                    resultCode = SmsGateway.ERROR_GATEWAY;
                    con.disconnect();
                }
                else {
                    // ...receive response...
                    bufferedReader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    // The first line decides the outcome: an "OK" prefix means success, a "LOCKED"
                    // prefix gives ERROR_LOCKED, and anything else, including no line at all,
                    // gives ERROR_GATEWAY.
                    String webResponse = bufferedReader.readLine();

                    // ...and parse it
                    if (webResponse == null || !webResponse.startsWith("OK")) {
                        // Check if the gateway is locked
                        if (webResponse != null && webResponse.startsWith("LOCKED")) {
                            resultCode = ERROR_LOCKED;
                            Log.e(LOG_TAG, "SMS Gateway is locked");
                        }
                        else {
                            resultCode = ERROR_GATEWAY;
                            Log.e(LOG_TAG, "SMS Gateway error: " + webResponse);
                        }
                    }
                    else {
                        Log.i(LOG_TAG, "SMS sent");
                    }
                }

            }
            catch(Exception e) {
                // Any exception, whether thrown before or after the status check, replaces the
                // result with ERROR_CLIENT.
                Log.e(LOG_TAG, "SMS send error: ", e);
                resultCode = ERROR_CLIENT;
            }
            finally {
                try {
                    if (bufferedWriter != null) bufferedWriter.close();
                    if (bufferedReader != null) bufferedReader.close();
                }
                catch (IOException ioe) {
                    Log.e(LOG_TAG, "Reader/Writer closing error", ioe);
                }
                if (con != null) con.disconnect();
            }

            return resultCode;
        }


        @Override
        protected void onPostExecute(Integer resultCode) {

            // The code is stored before any UI work, so getErrorCode() is current when the
            // listener runs.
            if (m_refSmsGateway.get() != null)
                m_refSmsGateway.get().m_errorCode = resultCode;

            // Stop progress bar in UI
            if (m_refProgressBar.get() != null)
                m_refProgressBar.get().setVisibility(View.INVISIBLE);

            // Callbacks and dialogs are skipped once the activity is gone or finishing, so nothing
            // targets a window that is closing.
            if (m_refActivity.get() != null && !m_refActivity.get().isFinishing()) {

                if (m_refListener.get() != null) {

                    if (resultCode == ERROR_NONE)
                        m_refListener.get().onSmsSent();
                    else
                        m_refListener.get().onSmsError();
                }

                else {
                    // Fallback when no listener is left: ERROR_CLIENT shows the connection error
                    // and ERROR_LOCKED shows the locked notice. ERROR_GATEWAY and ERROR_FATAL show
                    // the general error, while success shows nothing.
                    final Context context = m_refActivity.get();

                    if (resultCode == ERROR_CLIENT) {
                        MessageDialog.showError(context, R.string.connection_general_error);
                    }
                    else if (resultCode == ERROR_LOCKED) {
                        MessageDialog.showError(context, R.string.registration_locked_info);
                    }
                    else if (resultCode != ERROR_NONE) {
                        MessageDialog.showError(context, R.string.registration_general_error);
                    }
                }

            }
        }

    }

}
