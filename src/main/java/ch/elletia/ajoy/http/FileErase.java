/*
 * Asks the server to delete one uploaded file by name through an authenticated GET. erase returns
 * true only when the status is 200 and the first line of the response starts with OK. A non-200
 * status, a different reply or any exception is logged and gives false. The reader and the
 * connection are closed in the finally block.
 */
package ch.elletia.ajoy.http;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileErase
{
    // Log tag
    private static final String LOG_TAG = FileErase.class.getSimpleName();

    // Misc constants
    private static final int TIMEOUT_READ = 15000;
    private static final int TIMEOUT_CONNECT = 10000;

    private static final String URL_ERASE = "https://app-backend.example/outofband/erase_file.php";

    /**
     * Erase a file from the webserver
     */

    public static boolean erase(String filename)
    {
        boolean result = false;
        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;

        try
        {
            // The filename goes into the query string without URL encoding.
            URL url = new URL(URL_ERASE + "?filename=" + filename);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(TIMEOUT_READ);
            urlConnection.setConnectTimeout(TIMEOUT_CONNECT);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);

            String credentials = "API_USER:API_PASSWORD";
            // NO_WRAP keeps the Base64 text on one line. A line break inside the Authorization
            // header value would make the header invalid.
            String encoding = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
            urlConnection.setRequestProperty("Authorization", "Basic " + encoding);

            urlConnection.connect();

            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                // Only the first line is read. An empty body gives null, which is treated as
                // failure and logged as "null".
                String response = reader.readLine();

                if ((response != null) && (response.startsWith("OK")))
                {
                    Log.i(LOG_TAG, "File " + filename + " erased from server");
                    result = true;
                }
                else Log.e(LOG_TAG, "File erase error: " + response);
            }
            else
            {
                Log.e(LOG_TAG, "File erase error: " + urlConnection.getResponseMessage());
                urlConnection.disconnect();
            }
        }

        catch (Exception e)
        {
            Log.e(LOG_TAG, "File erase error", e);
        }

        finally
        {
            // Close failures are only logged; the result already set is kept.
            if (reader != null) try { reader.close(); } catch (final IOException e) { Log.e(LOG_TAG, "Reader closing error", e); }
            if (urlConnection != null) urlConnection.disconnect();
        }

        return result;
    }
}
