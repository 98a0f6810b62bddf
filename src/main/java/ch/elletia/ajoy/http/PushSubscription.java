/*
 * Registers or removes this device's push registration with an HTTPS backend by sending one
 * Basic-authenticated form POST per call. subscribe and unsubscribe run the same steps: open a
 * connection with timeouts, attach the Authorization header, and put three fields into a
 * JSONObject. getPostDataString then flattens that object into a key=value&key=value body, which
 * is written before the HTTP status and the first response line are checked. Each call returns
 * true only when the status is 200 and that line starts with "OK"; every other outcome, including
 * any exception, is logged and yields false. No state is shared between calls, and the network I/O
 * runs on the calling thread.
 */
package ch.elletia.ajoy.http;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONObject;

/*
 * App registration in the push registration service ("Uniqush")
 * 
 * The subscription PHP script is called with the subscriber and its registry ID.
 */
public class PushSubscription {

    /**
     * Both timeouts are in milliseconds (15 s to read, 10 s to connect) and apply to both
     * requests.
     */
    private static final int TIMEOUT_READ = 15000;
    private static final int TIMEOUT_CONNECT = 10000;
    private static final String URL_SUBSCRIBE =  "https://backend.example/push/push_subscribe.php";
    private static final String URL_UNSUBSCRIBE =  "https://backend.example/push/push_unsubscribe.php";
    private static final String LOG_TAG = PushSubscription.class.getSimpleName();


    // Subscribe to push notifications
    public static boolean subscribe(String subscriber, String registryId) {

        // Declared outside the try so the finally block can close whatever was opened; null means
        // that step was never reached.
        HttpURLConnection con = null;
        BufferedReader bufferedReader = null;
        BufferedWriter bufferedWriter = null;
        // Stays false unless both the status check and the response check pass.
        boolean subscriptionOk = false;

        try {
            URL url = new URL(URL_SUBSCRIBE);
            con = (HttpURLConnection)url.openConnection();
            con.setReadTimeout(TIMEOUT_READ);
            con.setConnectTimeout(TIMEOUT_CONNECT);
            con.setRequestMethod("POST");
            con.setDoInput(true);
            // setDoOutput(true) is needed before getOutputStream() can be used to send the request
            // body.
            con.setDoOutput(true);

            // Basic auth value is "Basic " plus the Base64 of "user:password"; NO_WRAP keeps line
            // breaks out of the encoded text so the header stays on one line.
            String authorization =
                    "Basic " + Base64.encodeToString("PUSH_USER:PUSH_PASSWORD".getBytes(), Base64.NO_WRAP);
            con.setRequestProperty("Authorization", authorization);

            // Add parameters
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("servicetype", "gcm");
            jsonParam.put("subscriber", subscriber);
            jsonParam.put("identifier", registryId);
            OutputStream os = con.getOutputStream();
            bufferedWriter = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            // The body is form-encoded rather than JSON, e.g.
            // servicetype=gcm&subscriber=...&identifier=... with each part URL-encoded.
            bufferedWriter.write(getPostDataString(jsonParam));
            bufferedWriter.flush();

            // Send request...
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(LOG_TAG, "Push subscription PHP error: " + con.getResponseMessage());
                con.disconnect();
                // The early return still runs the finally block, which closes the writer and
                // disconnects.
                return  false;
            }

            // ...receive response...
            bufferedReader = new BufferedReader(new InputStreamReader(con.getInputStream()));
            // Only the first line is read, and success depends on its prefix: "OK done" passes,
            // while an empty body gives null and fails.
            String webResponse = bufferedReader.readLine();

            // ...and parse it
            if (webResponse == null || !webResponse.startsWith("OK")) {
                Log.e(LOG_TAG, "Push subscription Uniqush error: " + webResponse);
            }
            else {
                Log.i(LOG_TAG, "Push subscription done");
                subscriptionOk = true;
            }
        }
        catch(Exception e) {
            Log.e(LOG_TAG, "Push subscription client error: ", e);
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

        return subscriptionOk;
    }


    // Unsubscribe to push notifications
    public static boolean unsubscribe(String subscriber, String registryId) {

        // Mirrors subscribe step for step, differing only in the target URL and the log texts, and
        // returns true on the same 200-plus-"OK" condition.
        HttpURLConnection con = null;
        BufferedReader bufferedReader = null;
        BufferedWriter bufferedWriter = null;
        boolean unsubscriptionOk = false;

        try {
            URL url = new URL(URL_UNSUBSCRIBE);
            con = (HttpURLConnection)url.openConnection();
            con.setReadTimeout(TIMEOUT_READ);
            con.setConnectTimeout(TIMEOUT_CONNECT);
            con.setRequestMethod("POST");
            con.setDoInput(true);
            con.setDoOutput(true);

            String authorization =
                    "Basic " + Base64.encodeToString("PUSH_USER:PUSH_PASSWORD".getBytes(), Base64.NO_WRAP);
            con.setRequestProperty("Authorization", authorization);

            // Add parameters
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("servicetype", "gcm");
            jsonParam.put("subscriber", subscriber);
            jsonParam.put("identifier", registryId);
            OutputStream os = con.getOutputStream();
            bufferedWriter = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            bufferedWriter.write(getPostDataString(jsonParam));
            bufferedWriter.flush();

            // Send request...
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(LOG_TAG, "Push un-subscription PHP error: " + con.getResponseMessage());
                con.disconnect();
                return  false;
            }

            // ...receive response...
            bufferedReader = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String webResponse = bufferedReader.readLine();

            // ...and parse it
            if (webResponse == null || !webResponse.startsWith("OK")) {
                Log.e(LOG_TAG, "Push un-subscription Uniqush error: " + webResponse);
            }
            else {
                Log.i(LOG_TAG, "Push un-subscription done");
                unsubscriptionOk = true;
            }
        }
        catch(Exception e) {
            Log.e(LOG_TAG, "Push un-subscription client error: ", e);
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

        return unsubscriptionOk;
    }


    // Transform JSON object into URI Query String
    private static String getPostDataString(JSONObject params) throws Exception {

        // Builds the query string by URL-encoding each key and value and joining them with "&".
        // The first flag suppresses a leading separator, so {"a":"x y","b":"1"} becomes a=x+y&b=1.
        // An empty object yields "", and pairs follow the object's key iteration order.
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
            // toString() lets non-string values be sent as their text form.
            result.append(URLEncoder.encode(value.toString(), "UTF-8"));

        }

        return result.toString();
    }

}
