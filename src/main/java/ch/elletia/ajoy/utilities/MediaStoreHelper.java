/*
 * Copies an existing media file into the device's shared photo or video area so that gallery apps
 * list it. addMediaToGallery picks one of two paths by Android version: from Android 10 (Q),
 * addToMediaStore inserts a hidden, pending MediaStore row under Pictures or Movies, streams the
 * bytes into it, then clears the pending flag; on older versions, addToMediaStoreLegacy copies the
 * file through StorageHelper into a public directory and asks the media scanner to index it. Each
 * helper logs the reason for a failed check and returns false, and the caller reports one boolean
 * plus a logged source path on failure.
 */
package ch.elletia.ajoy.utilities;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.annotation.RequiresApi;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public class MediaStoreHelper {

    private static final String LOG_TAG = "MediaStoreHelper";

    /**
     * Selects both the target directory and, on Q and later, the MediaStore collection; any value
     * other than PHOTO is handled as video.
     */
    public enum MediaType {
        PHOTO,
        VIDEO
    }

    /**
     * The initial true is always replaced by the result of one of the two version-specific
     * helpers.
     */
    public static boolean addMediaToGallery(
            Context context, MediaType mediaType, Uri sourceFileUri)
    {
        boolean success = true;

        // RELATIVE_PATH and IS_PENDING are only available from Q, which is why the @RequiresApi
        // helper is reached only through this check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            success = addToMediaStore(context, mediaType, sourceFileUri);
        } else {
            success = addToMediaStoreLegacy(context, mediaType, sourceFileUri);
        }

        if(!success) {

            // The placeholder keeps the log message readable when the Uri carries no path
            // component.
            String sourcePath = "null";
            if(sourceFileUri.getPath() != null) {
                sourcePath = sourceFileUri.getPath();
            }
            Log.e(LOG_TAG, "Failed to add media " + sourcePath + " to gallery.");
        }

        return success;

    }

    /**
     * Each guard below logs which input failed and leaves operationSuccess false. The source is
     * read with FileInputStream from sourceFileUri.getPath(), so the Uri must point to a file that
     * can be opened by path.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private static boolean addToMediaStore(
            Context context, MediaType mediaType, Uri sourceFileUri)
    {
            boolean operationSuccess = false;

            // Check if context is valid.
            if(context != null && sourceFileUri != null) {

                // The source file name.
                String sourceFileName = StorageHelper.getFileName(context, sourceFileUri);
                // The source file extension.
                String sourceFileExtension = StorageHelper.getFileExtension(sourceFileName);

                // The extension feeds the MIME lookup below; without a MIME type no MediaStore row
                // is inserted.
                if(sourceFileName != null && sourceFileExtension != null) {

                    // Get MIME type.
                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                            sourceFileExtension);

                    if (mimeType != null) {

                        // Define MediaStore directory.
                        String mediaSubDirectory = "";
                        // PHOTO gives a RELATIVE_PATH of "Pictures", anything else "Movies"; the
                        // collection chosen further down follows the same split.
                        if (mediaType == MediaType.PHOTO) {
                            mediaSubDirectory = Environment.DIRECTORY_PICTURES;
                        } else {
                            mediaSubDirectory = Environment.DIRECTORY_MOVIES;
                        }

                        // Define destination file.

                        // Init resolver.
                        ContentResolver resolver = context.getContentResolver();

                        ContentValues destinationFileDetails = new ContentValues();
                        destinationFileDetails.put(
                                MediaStore.MediaColumns.RELATIVE_PATH, mediaSubDirectory);
                        destinationFileDetails.put(MediaStore.MediaColumns.TITLE, sourceFileName);
                        destinationFileDetails.put(MediaStore.MediaColumns.DISPLAY_NAME, sourceFileName);
                        destinationFileDetails.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                        // DATE_ADDED is stored in seconds and DATE_TAKEN in milliseconds, so only
                        // the first is divided; for example 5,000 ms becomes 5 s.
                        destinationFileDetails.put(
                                MediaStore.MediaColumns.DATE_ADDED,
                                System.currentTimeMillis() / 1000);
                        destinationFileDetails.put(
                                MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis());
                        // A pending entry is hidden from other apps while its bytes are written;
                        // the flag is reset to 0 only after the copy completes.
                        destinationFileDetails.put(MediaStore.MediaColumns.IS_PENDING, 1);

                        Uri collectionUri;
                        // The collection must match the media type so that images land in the
                        // Images table and videos in the Video table, both on the primary external
                        // volume.
                        if(mediaType == MediaType.PHOTO) {
                            collectionUri = MediaStore.Images.Media.getContentUri(
                                    MediaStore.VOLUME_EXTERNAL_PRIMARY);
                        } else {
                            collectionUri = MediaStore.Video.Media.getContentUri(
                                    MediaStore.VOLUME_EXTERNAL_PRIMARY);
                        }

                        // Create destination file.
                        Uri destinationFileUri = resolver.insert(
                                collectionUri, destinationFileDetails);

                        if(destinationFileUri != null) {

                            // Write to file.
                            try {

                                String inputPath = sourceFileUri.getPath();
                                ParcelFileDescriptor outputParcelFileDescriptor =
                                        resolver.openFileDescriptor(destinationFileUri, "w");
                                // A path and a writable descriptor are both required; if either is
                                // missing, the row already inserted is deleted further down.
                                if(inputPath != null && outputParcelFileDescriptor != null) {

                                    FileOutputStream outputStream = new FileOutputStream(
                                            outputParcelFileDescriptor.getFileDescriptor());

                                    // Create source stream
                                    FileInputStream inputStream = new FileInputStream(inputPath);
                                    // Read from input stream
                                    int chunkLength;
                                    byte[] buffer = new byte[8192];
                                    // Copies in 8 KB chunks until read returns -1 at end of file;
                                    // a 20,000-byte file is written as 8192, 8192 and 3616 bytes.
                                    while ((chunkLength = inputStream.read(buffer)) > 0) {
                                        // Write into output stream.
                                        outputStream.write(buffer, 0, chunkLength);
                                    }
                                    // When done, close the streams.
                                    outputStream.close();
                                    inputStream.close();

                                    // The streams and the descriptor are closed before the pending
                                    // flag is cleared, so the entry becomes visible only once its
                                    // data is complete.
                                    outputParcelFileDescriptor.close();

                                    // Clear the pending flag
                                    destinationFileDetails.clear();
                                    // Clearing the values first means the update sends only
                                    // IS_PENDING, leaving the columns set at insert unchanged.
                                    destinationFileDetails.put(MediaStore.Images.Media.IS_PENDING, 0);

                                    // Update MediaStore.
                                    resolver.update(destinationFileUri, destinationFileDetails, null, null);

                                    // Success is set once update has been called; its returned row
                                    // count is not checked.
                                    operationSuccess = true;

                                } else {
                                    Log.e(LOG_TAG, "Source path or destination descriptor is invaid.");
                                }

                            } catch(Exception e) {
                                Log.e(LOG_TAG, "Failed to read/write files.");
                                e.printStackTrace();
                            }

                            // A failed copy leaves no hidden pending entry behind
                            if(!operationSuccess) {
                                // Runs on every failure after the insert, including an exception
                                // part-way through the copy, so the partly written pending row is
                                // removed.
                                resolver.delete(destinationFileUri, null, null);
                            }

                        } else {
                            Log.e(LOG_TAG, "Destination uri is invaid.");
                        }

                    } else {
                        Log.e(LOG_TAG, "Mime type is invaid.");
                    }

                } else {
                    Log.e(LOG_TAG, "Name or extension is invaid.");
                }

            } else {
                Log.e(LOG_TAG, "Context or source uri is invaid.");
            }

            return operationSuccess;

        }

    /**
     * Unlike the Q path, no MIME type is looked up here; the file is copied into the public
     * Pictures or Movies directory and then handed to the media scanner.
     */
    private static boolean addToMediaStoreLegacy(
            Context context, MediaType mediaType, Uri sourceFileUri)
    {
        boolean operationSuccess = false;

        if(context != null && sourceFileUri != null) {
        // The source file name.
            String sourceFileName = StorageHelper.getFileName(context, sourceFileUri);
            // The source file extension.
            String sourceFileExtension = StorageHelper.getFileExtension(sourceFileName);
            if (sourceFileName != null && sourceFileExtension != null) {

                // Define MediaStore directory.
                String mediaSubDirectory = "";
                if (mediaType == MediaType.PHOTO) {
                    mediaSubDirectory = Environment.DIRECTORY_PICTURES;
                } else {
                    mediaSubDirectory = Environment.DIRECTORY_MOVIES;
                }

                Uri destinationFileUri = StorageHelper.getLegacyExternalPublicFileUri(
                        mediaSubDirectory, sourceFileName);

                // Copy source file to destination file.
                operationSuccess = StorageHelper.copyFile(
                        context, sourceFileUri, destinationFileUri);
                // Only a successful copy is scanned, so a failed copy never triggers an index
                // request for the destination.
                if(operationSuccess) {
                    // Make destination file visible in media player.
                    String[] destinationFilePath = new String[] { destinationFileUri.getPath() };
                    // scanFile runs asynchronously with no MIME types and no callback, so this
                    // method can return true before the gallery has indexed the file.
                    MediaScannerConnection.scanFile( context, destinationFilePath, null, null);
                }
                else {
                    Log.e(LOG_TAG, "Failed to copy file.");
                }

            } else {
                Log.e(LOG_TAG, "Name or extension is invaid.");
            }
        } else {
            Log.e(LOG_TAG, "Context or source uri is invaid.");
        }

        return operationSuccess;

    }

}
