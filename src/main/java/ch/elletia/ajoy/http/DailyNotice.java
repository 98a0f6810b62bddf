/*
 * Fetches a short notice text from the backend in the device's language and fills in the user's
 * nickname. fetchText makes one blocking GET and accepts only a 200 response whose body starts
 * with OK and has text after the three-character prefix. It then passes that text to
 * evaluatePlaceholder, which reads the nickname from the default shared preferences using the
 * context kept since construction. Every failure path yields null, which evaluatePlaceholder
 * returns unchanged.
 */
package ch.elletia.ajoy.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class DailyNotice
{
    // Log tag
    private static final String LOG_TAG = DailyNotice.class.getSimpleName();

    // Misc constants
    private static final int TIMEOUT_READ = 15000;
    /**
     * Both timeouts are in milliseconds, as HttpURLConnection expects: 15 seconds to read and 10
     * seconds to connect.
     */
    private static final int TIMEOUT_CONNECT = 10000;

    private static final String URL_DAILY_NOTICE = "https://app-backend.example/db/daily_notice.php";

    // Members
    private final Context m_context;

    /**
     * Constructor
     */

    public DailyNotice(Context context)
    {
        // Record the context
        m_context = context;
    }

    /**
     * Fetch the daily notice
     */

    public String fetchText()
    {
        // Stays null unless the OK branch is reached, so every error path returns null.
        String result = null;
        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;

        try
        {
            // Sent as the language query parameter, for example ?language=de on a German-language
            // device.
            final String language = Locale.getDefault().getLanguage();

            final URL url = new URL(URL_DAILY_NOTICE + "?language=" + language);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(TIMEOUT_READ);
            urlConnection.setConnectTimeout(TIMEOUT_CONNECT);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);

            urlConnection.connect();

            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                final StringBuilder sb = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null)
                {
                    // Lines are rejoined with \n and the final terminator is dropped, so a body of
                    // "OK Hi\nThere\n" becomes "OK Hi\nThere".
                    if (sb.length() > 0) sb.append("\n");
                    sb.append(line);
                }

                final String response = sb.toString();

                // Expects "OK" plus one separator character before the text, which substring(3)
                // removes: "OK Hi" gives "Hi". A bare "OK " has no text after it and is logged as
                // invalid.
                if (response.startsWith("OK") && (response.length() > 3))
                {
                    result = response.substring(3);
                    Log.i(LOG_TAG, "Daily notice fetch done");
                }
                else Log.e(LOG_TAG, "Daily notice fetch returned invalid result: " + response);
            }
            else
            {
                Log.e(LOG_TAG, "Daily notice fetch error: " + urlConnection.getResponseMessage());
                urlConnection.disconnect();
            }
        }

        catch (Exception e)
        {
            Log.e(LOG_TAG, "Daily notice fetch error", e);

        }

        finally
        {
            // Close failures are only logged and never change the result.
            if (reader != null) try { reader.close(); } catch (final IOException e) { Log.e(LOG_TAG, "Reader closing error", e); }
            if (urlConnection != null) urlConnection.disconnect();
        }

        // Runs even when result is null.
        return evaluatePlaceholder(result);
    }

    private String evaluatePlaceholder(String text)
    {
        if (text != null)
        {
            if (text.indexOf('@') >= 0)
            {
                if (text.contains("@nickname"))
                {
                    final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(m_context);
                    final String nickname = pref.getString("nickname", "");

                    text = text.replace("@nickname", nickname);
                }
            }
        }

        return text;
    }
}
