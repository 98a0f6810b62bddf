/*
 * Downloads one named file from a fixed server directory into a local path with a single blocking
 * GET. The response body is streamed to disk in 4 KB chunks. download returns true only after a
 * 200 response has been copied completely. Any other status or any exception is logged and gives
 * false. The streams and the connection are released in the finally block on every path.
 */
package ch.elletia.ajoy.http;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownload
{
    // Log tag
    private static final String LOG_TAG = FileDownload.class.getSimpleName();

    // Misc constants
    private static final int TIMEOUT_READ = 15000;
    private static final int TIMEOUT_CONNECT = 10000;

    private static final String URL_DOWNLOAD = "https://app-backend.example/outofband/upload/";

    /**
     * Download a file from the webserver
     */

    public static boolean download(String filename, String path)
    {
        boolean result = false;
        HttpURLConnection urlConnection = null;
        InputStream in = null;
        OutputStream out = null;

        try
        {
            // The filename is appended without encoding, so callers must pass a name that is valid
            // in a URL path.
            URL url = new URL(URL_DOWNLOAD + filename);

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(TIMEOUT_CONNECT);
            urlConnection.setReadTimeout(TIMEOUT_READ);
            urlConnection.connect();

            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                in = urlConnection.getInputStream();
                // The target file is opened only after a 200 status, so a failed request never
                // creates or truncates it.
                out = new FileOutputStream(path);

                byte[] buffer = new byte[4096];
                int bytesRead;

                // read returns -1 at the end of the stream. Only bytesRead bytes are written, so a
                // last chunk of 1000 bytes is not padded to 4096.
                while ((bytesRead = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, bytesRead);
                }

                Log.i(LOG_TAG, "File downloaded to " + path);
                // Set only after the copy loop finishes. A failure partway through returns false
                // and leaves the bytes already written in the file at path.
                result = true;
            }
            else
            {
                Log.e(LOG_TAG, "Download failed. Server returned HTTP " + urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage());
                urlConnection.disconnect();
            }
        }

        catch (Exception e)
        {
            Log.e(LOG_TAG, "File download error", e);
        }

        finally
        {
            // Closing errors are logged and do not alter the result.
            try { if (out != null) out.close(); if (in != null) in.close(); } catch (IOException e) { Log.e(LOG_TAG, "Stream closing error", e); }
            if (urlConnection != null) urlConnection.disconnect();
        }

        return result;
    }
}
