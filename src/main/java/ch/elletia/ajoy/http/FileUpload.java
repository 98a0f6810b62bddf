/*
 * Uploads a local file to the server as a multipart request under a chosen target name, together
 * with a multiplicator value. upload returns true when the first response line starts with OK.
 */
package ch.elletia.ajoy.http;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class FileUpload
{
    // Log tag
    private static final String LOG_TAG = FileUpload.class.getSimpleName();

    // Misc
    private static final String URL_UPLOAD = "https://app-backend.example/outofband/upload_file.php";

    /**
     * Upload a file to the webserver
     */

    public static boolean upload(String sourcePath, String targetName, int multiplicator)
    {
        boolean result;

        try
        {
            @SuppressWarnings("ConstantConditions") final MultipartUtility multipart = new MultipartUtility(URL_UPLOAD, "API_USER", "API_PASSWORD", null);

            // Fields are added in the order filename, multiplicator, then the file. finish() then
            // returns the response lines that are checked below.
            multipart.addFormField("filename", targetName);
            multipart.addFormField("multiplicator", String.valueOf(multiplicator));
            multipart.addFilePart("uploaded_file", new File(sourcePath));

            final List<String> response = multipart.finish();

            // An empty response list counts as failure and is logged with an empty message.
            if ((response.size() > 0) && (response.get(0).startsWith("OK")))
            {
                result = true;
                Log.i(LOG_TAG, "File " + targetName + " uploaded");
            }
            else
            {
                final String message = response.size() > 0 ? response.get(0) : "";
                Log.e(LOG_TAG, "File upload error: " + message);
                result = false;
            }

        }

        catch (IOException ex)
        {
            // Only IOException is caught here, so any other exception reaches the caller.
            Log.e(LOG_TAG, "File upload error: " + ex.getMessage());
            result = false;
        }

        return result;
    }
}
