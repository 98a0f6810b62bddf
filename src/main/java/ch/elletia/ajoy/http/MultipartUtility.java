/*
 * Builds one multipart/form-data POST on a single HttpURLConnection. The constructor opens the
 * connection and its output stream, and addFormField and addFilePart each write one part that
 * opens with the boundary. finish then writes the closing boundary and returns the response body
 * as lines. The calls must come in that order: finish closes the stream and disconnects, so one
 * instance serves one request.
 */
package ch.elletia.ajoy.http;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * HTTP POST of a multipart/form-data request with Basic authentication. The request is streamed
 * in chunks, so a large file is never held in memory.
 */
public class MultipartUtility
{
    // Misc constants
    private static final int TIMEOUT_READ = 15000;
    /**
     * Both timeouts are in milliseconds: 10 s to connect and 15 s waiting for data.
     */
    private static final int TIMEOUT_CONNECT = 10000;

    private static final String LINE_FEED = "\r\n";

    private final String m_boundary;
    private final String m_charset;
    private final HttpURLConnection m_connection;
    private final OutputStream m_outputStream;

    /**
     * Opens the connection and starts the request
     *
     * @param requestURL    URL to post to
     * @param user          User for Basic authentication
     * @param password      Password for Basic authentication
     * @param charset       Charset of the form fields, UTF-8 if null
     */
    public MultipartUtility(String requestURL, String user, String password, String charset) throws IOException
    {
        m_charset = (charset == null) ? "UTF-8" : charset;
        // The boundary must not occur inside any part, and the time stamp makes it differ between
        // requests, e.g. "----aJoyBoundary" followed by the current milliseconds.
        m_boundary = "----aJoyBoundary" + System.currentTimeMillis();

        URL url = new URL(requestURL);
        m_connection = (HttpURLConnection) url.openConnection();
        m_connection.setConnectTimeout(TIMEOUT_CONNECT);
        m_connection.setReadTimeout(TIMEOUT_READ);
        m_connection.setRequestMethod("POST");
        m_connection.setUseCaches(false);
        m_connection.setDoOutput(true);
        m_connection.setDoInput(true);
        // Chunked mode sends the body as it is written, without its length being known up front.
        m_connection.setChunkedStreamingMode(0);           // Default chunk length

        String credentials = user + ":" + password;
        // NO_WRAP keeps the Base64 text on one line, as a header value needs.
        String encoding = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
        m_connection.setRequestProperty("Authorization", "Basic " + encoding);
        m_connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + m_boundary);

        // Getting the output stream connects, so every request property must be set before this
        // line.
        m_outputStream = m_connection.getOutputStream();
    }

    /**
     * Adds a form field to the request
     */
    public void addFormField(String name, String value) throws IOException
    {
        write("--" + m_boundary + LINE_FEED);
        write("Content-Disposition: form-data; name=\"" + name + "\"" + LINE_FEED);
        write("Content-Type: text/plain; charset=" + m_charset + LINE_FEED);
        write(LINE_FEED);
        // The CRLF after the value belongs to the delimiter in front of the next boundary line.
        write(value + LINE_FEED);
    }

    /**
     * Adds a file to the request, under its own file name
     */
    public void addFilePart(String fieldName, File uploadFile) throws IOException
    {
        write("--" + m_boundary + LINE_FEED);
        write("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + uploadFile.getName() + "\"" + LINE_FEED);
        write("Content-Type: application/octet-stream" + LINE_FEED);
        write(LINE_FEED);

        try (InputStream in = new FileInputStream(uploadFile))
        {
            byte[] buffer = new byte[4096];
            int bytesRead;

            while ((bytesRead = in.read(buffer)) != -1)
            {
                m_outputStream.write(buffer, 0, bytesRead);
            }
        }

        // The CRLF after the file bytes comes before the next boundary line.
        write(LINE_FEED);
    }

    /**
     * Ends the request and reads the response
     *
     * @return  Lines of the response
     * @throws IOException  also if the server answers other than HTTP 200
     */
    public List<String> finish() throws IOException
    {
        List<String> response = new ArrayList<>();

        // The trailing "--" marks the last boundary; without it the body has no end for the
        // server.
        write("--" + m_boundary + "--" + LINE_FEED);
        m_outputStream.close();

        try
        {
            // Reading the status waits for the server's answer to the complete body.
            int status = m_connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK)
            {
                throw new IOException("Server returned HTTP " + status + " " + m_connection.getResponseMessage());
            }

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(m_connection.getInputStream())))
            {
                String line;
                while ((line = reader.readLine()) != null)
                {
                    response.add(line);
                }
            }
        }
        finally
        {
            // The finally block disconnects after a non-200 status and after a read error as well,
            // so no path leaves the connection open.
            m_connection.disconnect();
        }

        return response;
    }

    private void write(String text) throws IOException
    {
        // getBytes with a charset name throws UnsupportedEncodingException, an IOException, if the
        // name is unknown.
        m_outputStream.write(text.getBytes(m_charset));
    }
}
