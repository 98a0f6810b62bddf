/*
 * Sends a list of user identifiers to the backend in one authenticated, form-encoded POST. It
 * turns the tab-separated reply into integers or strings, depending on the lookup type.
 * lookupUsersSync picks the typed list and the lookup_type value first, builds the parameters as a
 * JSONObject, and serialises them with getPostDataString. It then parses the reply only on a 200
 * status that starts with OK. Every failure returns null, while a successful reply with no values
 * returns an empty list.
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
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class JabberDbLookup
{
    // Log tag
    private static final String LOG_TAG = JabberDbLookup.class.getSimpleName();

    // Types
    public enum LookupType
    {
        /**
         * INDEX_JABBER produces a List of Integer and NICKNAME a List of String.
         */
        INDEX_JABBER,
        NICKNAME
    }


    // Misc constants
    private static final int TIMEOUT_READ = 15000;
    private static final int TIMEOUT_CONNECT = 10000;

    private static final String URL_LOOKUP_USERS = "https://app-backend.example/db/lookup_users.php";


    /**
     * Lookup users
     */

    public static List lookupUsersSync(List<String> lookupUsers, LookupType type)
    {
        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;
        BufferedWriter writer = null;
        String lookupType;
        // result aliases ids or names, so values added to the typed list appear in the returned
        // raw List.
        List result;
        List<Integer> ids = null;
        List<String> names = null;

        switch (type)
        {
            case INDEX_JABBER:
                ids = new ArrayList<>();
                lookupType = "index_jabber";
                result = ids;
                break;

            case NICKNAME:
                names = new ArrayList<>();
                lookupType = "name";
                result = names;
                break;

            default:
                // Reached only for a value outside the two cases; it returns null before any
                // network access.
                return null;
        }

        try
        {
            final URL url = new URL(URL_LOOKUP_USERS);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(TIMEOUT_READ);
            urlConnection.setConnectTimeout(TIMEOUT_CONNECT);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            final String credentials = "API_USER:LOOKUP_PASSWORD";
            final String encoding = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
            // The Authorization header must be set before getOutputStream, which opens the
            // connection.
            urlConnection.setRequestProperty("Authorization", "Basic " + encoding);

            final JSONObject jsonParam = new JSONObject();
            jsonParam.put("lookup_type", lookupType);

            // Keys are numbered from zero: ["ann", "bob"] becomes user0=ann and user1=bob.
            for (int i = 0; i < lookupUsers.size(); i++)
            {
                jsonParam.put("user" + i, lookupUsers.get(i));
            }

            // Opening the output stream connects implicitly, so no explicit connect() is needed.
            final OutputStream os = urlConnection.getOutputStream();

            writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(getPostDataString(jsonParam));
            writer.flush();

            // getResponseCode sends the written body and waits for the reply, so it must come
            // after flush.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                final StringBuilder sb = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null)
                {
                    if (sb.length() > 0) sb.append("\n");
                    sb.append(line);
                }

                final String response = sb.toString();

                if (response.startsWith("OK"))
                {
                    Log.i(LOG_TAG, "Jabber DB lookup done");

                    // A bare "OK" gives an empty list rather than null, so callers can tell "no
                    // matches" from an error.
                    if (response.length() > 3)
                    {
                        // Skips "OK" and one separator, then splits on tabs: "OK 12\t7\tx" gives
                        // "12", "7" and "x".
                        final String[] valueList = response.substring(3).split("\t");

                        for (final String value : valueList)
                        {
                            if (type == LookupType.INDEX_JABBER)
                            {
                                try
                                {
                                    // Non-numeric values such as "x" are dropped silently, so the
                                    // id list can be shorter than the reply.
                                    final int id = Integer.parseInt(value);
                                    ids.add(id);
                                }

                                catch (Exception ignored)
                                {
                                }
                            }

                            else if (type == LookupType.NICKNAME)
                            {
                                names.add(value);
                            }
                        }
                    }
                }
                else
                {
                    Log.e(LOG_TAG, "Jabber DB lookup error: " + response);
                    // null marks a server-side error, unlike the empty list for "no matches".
                    result = null;
                }
            }
            else
            {
                Log.e(LOG_TAG, "Jabber DB lookup error: " + urlConnection.getResponseMessage());
                urlConnection.disconnect();
                result = null;
            }
        }

        catch (Exception e)
        {
            Log.e(LOG_TAG, "Jabber DB lookup error", e);
            result = null;
        }

        finally
        {
            // Writer and reader close failures are logged only; the result is kept.
            try { if (writer != null) writer.close(); if (reader != null) reader.close(); } catch (IOException e) { Log.e(LOG_TAG, "Reader/Writer closing error", e); }
            if (urlConnection != null) urlConnection.disconnect();
        }

        return result;
    }

    /**
     * Get post data string
     */

    private static String getPostDataString(JSONObject params) throws Exception
    {
        // Each key and value is URL-encoded as UTF-8 and joined as key=value pairs separated by &.
        // For example, user "a b" becomes user0=a+b.
        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<String> itr = params.keys();

        while (itr.hasNext())
        {
            String key = itr.next();
            Object value = params.get(key);

            if (first) first = false;
            else result.append("&");

            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(value.toString(), "UTF-8"));
        }

        return result.toString();
    }
}
