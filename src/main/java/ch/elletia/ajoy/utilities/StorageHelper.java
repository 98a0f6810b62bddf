/*
 * Resolves where the app keeps its files and moves media files into and out of those places.
 * Names, extensions and sizes are read from content or file URIs. The extension decides both the
 * generated file name and which media folder under the app's external files directory a file
 * belongs to. getExternalPublicFileUri creates missing folders and supplies the paths that the
 * copy, save and clean helpers work on. A counter kept in the backup preferences, raised by one
 * per call, numbers server-side names. A migration moves data from a legacy folder at the storage
 * root into the per-app folders.
 */
package ch.elletia.ajoy.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.util.Log;

import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import ch.elletia.ajoy.DataBackupAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StorageHelper
{
  private static final String LOG_TAG = StorageHelper.class.getSimpleName();
  /**
   * Name of the legacy folder at the storage root, appended by getLegacyAppFolder.
   */
  private static final String APP_FOLDER = "aJoy";
  /**
   * Folder names are relative paths passed to getExternalFilesDir, so the media folders nest under
   * the shared Media folder, which the migration deletes last.
   */
  public static final String FOLDER_MEDIA_IMAGES = "Media/aJoy Images";
  private static final String FOLDER_MEDIA_AUDIOS = "Media/aJoy Audios";
  public static final String FOLDER_MEDIA_VIDEOS = "Media/aJoy Videos";
  private static final String FOLDER_MEDIA = "Media";
  private static final String FOLDER_GROUPS = "Groups";
  public static final String FOLDER_AVATAR = "Avatar";
  public static final String FOLDER_TEMP = "Temp";

  /**
   * True when storage is mounted, even read-only; hasWritableExternalStorage accepts only the
   * fully mounted state.
   */
  public static boolean hasReadableExternalStorage()
  {
    String state = Environment.getExternalStorageState();
    return (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
  }

  public static boolean hasWritableExternalStorage()
  {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /**
   * Returns the display name for content URIs and the last path segment for other URIs with a
   * path. A null URI, a null cursor or any exception, which is logged rather than thrown, gives
   * null.
   */
  public static String getFileName(Context context, Uri uri)
  {
    if (uri == null)
    {
      return null;
    }

    String fileName = null;
    try
    {
      if ("content".equals(uri.getScheme()))
      {
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor == null)
        {
          return null;
        }
        try
        {
          int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
          // With an empty cursor or a missing column, getString throws and the outer catch turns
          // this into a null result.
          cursor.moveToFirst();
          fileName = cursor.getString(columnIndex);
        }
        finally
        {
          cursor.close();
        }
      }
      else if (uri.getPath() != null)
      {
        File file = new File(uri.getPath());
        fileName = file.getName();
      }
    }
    catch (Exception ex)
    {
      Log.e(LOG_TAG, "Failed to get file extension of " + uri.getPath() + ".");
    }

    return fileName;
  }

  public static String getFileExtension(Context context, Uri uri)
  {
    String fileName = getFileName(context, uri);
    return getFileExtension(fileName);
  }

  /**
   * Takes the text after the last dot, so "clip.final.mp4" gives "mp4" and ".nomedia" gives
   * "nomedia". A name with no dot, a trailing dot as in "name.", null or empty input gives null.
   */
  public static String getFileExtension(String fileName)
  {
    if (fileName != null && !fileName.isEmpty())
    {
      int index = fileName.lastIndexOf('.');
      if (index >= 0 && (index + 1) < fileName.length())
      {
        return fileName.substring(index + 1);
      }
    }

    return null;
  }

  /**
   * Mirrors getFileName but reads OpenableColumns.SIZE. A null URI, a null cursor or any failure
   * gives 0, so 0 cannot tell an empty file from an error.
   */
  public static long getFileSize(Context context, Uri uri)
  {
    if (uri == null)
    {
      return 0;
    }

    long fileSize = 0;
    try
    {
      if ("content".equals(uri.getScheme()))
      {
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor == null)
        {
          return 0;
        }
        try
        {
          int columnIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
          cursor.moveToFirst();
          fileSize = cursor.getLong(columnIndex);
        }
        finally
        {
          cursor.close();
        }
      }
      else if (uri.getPath() != null)
      {
        File file = new File(uri.getPath());
        fileSize = file.length();
      }
    }
    catch (Exception ex)
    {
      Log.e(LOG_TAG, "Failed to get file length of " + uri.getPath() + ".");
    }

    return fileSize;
  }

  /**
   * Local names are built from the extension alone, so the original base name is dropped; an
   * unsupported extension gives null.
   */
  public static String createLocalOutOfBandFileName(String fileName)
  {
    return buildLocalOutOfBandFileName(getFileExtension(fileName));
  }

  public static String createLocalOutOfBandFileName(Context context, Uri uri)
  {
    return buildLocalOutOfBandFileName(getFileExtension(context, uri));
  }

  /**
   * The persisted counter is raised and stored before the name is built, even when the extension
   * turns out to be null and null is returned. For example, user name "u" with stored counter 6
   * and a .jpg URI gets "u-Android-7.jpg", and the next call uses 8.
   */
  public static String createServerOutOfBandFileName(Context context, Uri uri)
  {
    if (uri == null)
    {
      return null;
    }

    SharedPreferences sharedPreferences = DataBackupAgent.getBackupSharedPreferences(context);
    int fileCount = sharedPreferences.getInt("storage_file_counter", 0) + 1;
    SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
    sharedPreferencesEditor.putInt("storage_file_counter", fileCount);
    sharedPreferencesEditor.apply();
    DataBackupAgent.triggerBackup(context);

    sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    // A missing user name defaults to empty, which gives names like "-Android-7.jpg".
    String jabberUserName = sharedPreferences.getString("jabber_user_name", "");
    String fileExtension = getFileExtension(context, uri);
    return (fileExtension == null) ? null : (jabberUserName + "-Android-" + fileCount + "." + fileExtension);
  }

  /**
   * Routes by extension: jpg goes to images, m4v or mp4 to videos, m4a to audios, and anything
   * else gives null. The returned File is only a target path; the folder is created, but not the
   * file.
   */
  public static File getOutOfBandFile(Context context, String fileName)
  {
    if (fileName == null || fileName.isEmpty())
    {
      return null;
    }

    String extension = getFileExtension(fileName);
    if (extension == null)
    {
      return null;
    }

    Uri folder;

    if (extension.equalsIgnoreCase("jpg"))
    {
      folder = getExternalPublicFileUri(context, FOLDER_MEDIA_IMAGES, fileName);
    }
    else if (extension.equalsIgnoreCase("m4v") ||  extension.equalsIgnoreCase("mp4"))
    {
      folder = getExternalPublicFileUri(context, FOLDER_MEDIA_VIDEOS, fileName);
    }
    else if (extension.equalsIgnoreCase("m4a"))
    {
      folder = getExternalPublicFileUri(context, FOLDER_MEDIA_AUDIOS, fileName);
    }
    else
    {
      return null;
    }

    if (folder == null)
    {
      return null;
    }

    // Uri.fromFile yields a file URI whose path is the absolute file path, so it converts straight
    // back to a File.
    String path = folder.getPath();
    return (path == null) ? null : new File(path);
  }

  public static File getGroupFile(Context context, String fileName)
  {
    if (fileName == null || fileName.isEmpty())
    {
      return null;
    }

    Uri folder = getExternalPublicFileUri(context, FOLDER_GROUPS, fileName);
    if (folder == null)
    {
      return null;
    }

    String path = folder.getPath();
    return (path == null) ? null : new File(path);
  }

  /**
   * Resolves a file under a shared public directory through the deprecated API, creating the
   * directory when absent. Blank arguments, unwritable storage or a failed mkdirs give null.
   */
  @SuppressWarnings("deprecation")
  public static Uri getLegacyExternalPublicFileUri(String publicFolderDir, String fileName)
  {
    if (publicFolderDir == null || publicFolderDir.isEmpty() || fileName == null || fileName.isEmpty())
    {
      return null;
    }

    if (!hasWritableExternalStorage())
    {
      return null;
    }

    File folder = Environment.getExternalStoragePublicDirectory(publicFolderDir);
    if (!folder.exists())
    {
      if (!folder.mkdirs())
      {
        Log.e(LOG_TAG, "Failed to create directory " + folder.getPath() + ".");
        return null;
      }
    }

    File file = new File(folder, fileName);
    return Uri.fromFile(file);
  }

  /**
   * Returns a file URI inside the app-specific external directory for publicFolderDir. A null or
   * empty fileName returns the folder itself, which deleteAllOutOfBandFiles relies on by passing
   * "".
   */
  public static Uri getExternalPublicFileUri(Context context, String publicFolderDir, String fileName)
  {
    if (!hasWritableExternalStorage())
    {
      return null;
    }

    File folder = context.getExternalFilesDir(publicFolderDir);
    if (folder == null)
    {
      return null;
    }

    // A failed mkdirs is logged and returns null, so callers are not handed a path inside a
    // missing folder.
    if (!folder.exists())
    {
      if (!folder.mkdirs())
      {
        Log.e(LOG_TAG, "Failed to create directory " + folder.getPath() + ".");
        return null;
      }
    }

    if (fileName != null && !fileName.isEmpty())
    {
      return Uri.fromFile(new File(folder, fileName));
    }

    return Uri.fromFile(folder);
  }

  /**
   * Resolves the same location as getExternalPublicFileUri but wraps it with FileProvider so it
   * can be shared as a content URI. getUriForFile throws if the authority or path is not covered
   * by the declared provider.
   */
  public static Uri getExternalPublicFileContentUri(Context context, String publicFolderDir, String fileName)
  {
    if (!hasWritableExternalStorage())
    {
      return null;
    }

    File folder = context.getExternalFilesDir(publicFolderDir);
    if (folder == null)
    {
      return null;
    }

    if (!folder.exists())
    {
      if (!folder.mkdirs())
      {
        Log.e(LOG_TAG, "Failed to create directory " + folder.getPath() + ".");
        return null;
      }
    }

    if (fileName != null && !fileName.isEmpty())
    {
      File file = new File(folder, fileName);
      return FileProvider.getUriForFile(context,"ch.elletia.ajoy.provider", file);
    }

    return FileProvider.getUriForFile(context,"ch.elletia.ajoy.provider", folder);
  }

  /**
   * Writes the bitmap as a quality-100 JPEG into app-private internal storage, replacing any file
   * of that name. openFileOutput rejects names containing path separators.
   */
  public static boolean saveJPEGInternal(Context context, Bitmap bitmap, String fileName)
  {
    if (fileName == null || fileName.isEmpty())
    {
      return false;
    }

    FileOutputStream outputStream;
    try
    {
      outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
    }
    catch (FileNotFoundException ex)
    {
      Log.e(LOG_TAG, "Failed to save JPEG file " + fileName + " internal - " + ex.getMessage());
      return false;
    }

    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream))
    {
      Log.e(LOG_TAG, "Failed to save JPEG file " + fileName + " internal");
      // The stream is closed on a compress failure too; close errors are ignored because false is
      // already being returned.
      try { outputStream.close(); } catch (IOException ignored) { }
      return false;
    }

    try
    {
      outputStream.close();
    }
    catch (IOException ex)
    {
      Log.e(LOG_TAG, "Failed to save JPEG file " + fileName + " internal - " + ex.getMessage());
      return false;
    }

    return true;
  }

  /**
   * Like saveJPEGInternal, but writes to any File with a caller-chosen quality of 0 to 100. The
   * parent folder must exist or opening the stream fails.
   */
  public static boolean saveJPEGExternal(Bitmap bitmap, File file, int jpgQuality)
  {
    if (bitmap == null || file == null)
    {
      return false;
    }

    FileOutputStream outputStream;
    try
    {
      outputStream = new FileOutputStream(file);
    }
    catch (FileNotFoundException ex)
    {
      Log.e(LOG_TAG, "Failed to save JPEG file external to " + file.getPath() + " - " + ex.getMessage());
      return false;
    }

    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, jpgQuality, outputStream))
    {
      Log.e(LOG_TAG, "Failed to save JPEG file external to " + file.getPath());
      try { outputStream.close(); } catch (IOException ignored) { }
      return false;
    }

    try
    {
      outputStream.close();
    }
    catch (IOException ex)
    {
      Log.e(LOG_TAG, "Failed to save JPEG file external to " + file.getPath() + " - " + ex.getMessage());
      return false;
    }

    return true;
  }

  /**
   * Streams between two content URIs in 512 kB chunks. Returns false if either stream cannot be
   * opened or if any read or write throws.
   */
  public static boolean copyFile(Context context, Uri sourceFile, Uri destinationFile)
  {
    if (sourceFile == null || destinationFile == null)
    {
      return false;
    }

    try
    {
      InputStream inStream = context.getContentResolver().openInputStream(sourceFile);
      OutputStream outStream = context.getContentResolver().openOutputStream(destinationFile);
      // Either open can return null, so whichever stream did open is closed before returning
      // false.
      if (inStream == null || outStream == null)
      {
        if (inStream != null) inStream.close();
        if (outStream != null) outStream.close();
        return false;
      }

      try
      {
        byte[] buffer = new byte[512 * 1024]; // 512 kB
        int bytesRead;
        while((bytesRead = inStream.read(buffer)) != -1)
        {
          outStream.write(buffer, 0, bytesRead);
        }
      }
      catch (IOException ex)
      {
        Log.e(LOG_TAG, "Failed to copy file. - " + ex.getMessage());
        return false;
      }
      finally
      {
        inStream.close();
        outStream.close();
      }
    }
    catch (IOException ex)
    {
      Log.e(LOG_TAG, "Failed to copy file. - " + ex.getMessage());
      return false;
    }

    return true;
  }

  /**
   * Copies from a content URI into a plain File. The output stream is created inside the inner
   * try, so a failed open still reaches the finally that closes the input.
   */
  public static boolean copyFile(Context context, Uri sourceFile, File destinationFile)
  {
    if (sourceFile == null || destinationFile == null)
    {
      return false;
    }

    try
    {
      InputStream inStream = context.getContentResolver().openInputStream(sourceFile);
      if (inStream == null)
      {
        return false;
      }

      FileOutputStream outStream = null;
      try
      {
        outStream = new FileOutputStream(destinationFile);
        byte[] buffer = new byte[512 * 1024]; // 512 kB
        int bytesRead;
        while((bytesRead = inStream.read(buffer)) != -1)
        {
          outStream.write(buffer, 0, bytesRead);
        }
      }
      catch (IOException ex)
      {
        Log.e(LOG_TAG, "Failed to copy file. " + ex.getMessage());
        return false;
      }
      finally
      {
        if (outStream != null)
        {
          outStream.close();
        }
        inStream.close();
      }
    }
    catch (IOException ex)
    {
      Log.e(LOG_TAG, "Failed to copy file. " + ex.getMessage());
      return false;
    }

    return true;
  }

  /**
   * File-to-file copy that moveFile falls back on; an existing destination is overwritten.
   */
  public static boolean copyFile(File sourceFile, File destinationFile)
  {
    if (sourceFile == null || destinationFile == null)
    {
      return false;
    }

    try
    {
      FileInputStream inStream = new FileInputStream(sourceFile);
      FileOutputStream outStream = null;

      try
      {
        outStream = new FileOutputStream(destinationFile);
        byte[] buffer = new byte[512 * 1024]; // 512 kB
        int bytesRead;
        while((bytesRead = inStream.read(buffer)) != -1)
        {
          outStream.write(buffer, 0, bytesRead);
        }
      }
      catch (IOException ex)
      {
        Log.e(LOG_TAG, "Failed to copy file. " + ex.getMessage());
        return false;
      }
      finally
      {
        if (outStream != null)
        {
          outStream.close();
        }
        inStream.close();
      }
    }
    catch (IOException ex)
    {
      Log.e(LOG_TAG, "Failed to copy file. " + ex.getMessage());
      return false;
    }

    return true;
  }

  /**
   * Tries a rename first, which does not work across file systems, and otherwise copies and then
   * deletes the source. If the copy succeeds but the delete fails, false is returned and both
   * files remain.
   */
  public static boolean moveFile(File sourceFile, File destinationFile)
  {
    if (sourceFile == null || destinationFile == null)
    {
      return false;
    }

    boolean success = sourceFile.renameTo(destinationFile);
    if (!success)
    {
      success = copyFile(sourceFile, destinationFile);
      if (success)
      {
        success = sourceFile.delete();
      }
    }

    return success;
  }

  /**
   * Empties the three media folders. Passing "" makes getExternalPublicFileUri return the folder
   * URI, and unavailable storage makes cleanFolder do nothing.
   */
  public static void deleteAllOutOfBandFiles(Context context)
  {
    cleanFolder(getExternalPublicFileUri(context, FOLDER_MEDIA_IMAGES, ""));
    cleanFolder(getExternalPublicFileUri(context, FOLDER_MEDIA_VIDEOS, ""));
    cleanFolder(getExternalPublicFileUri(context, FOLDER_MEDIA_AUDIOS, ""));
  }

  /**
   * Runs only while the legacy layout is reachable: before Android Q, or on Q and later while
   * legacy external storage is in effect. Each listed folder is renamed from the legacy app folder
   * into the per-app external files directory.
   */
  public static void migrateLegacyExternalStorageData(Context context)
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Environment.isExternalStorageLegacy())
    {
      return;
    }

    File legacyFolder = getLegacyAppFolder(context);
    if (legacyFolder == null || !legacyFolder.exists())
    {
      return;
    }

    Log.i(LOG_TAG, "Migrating external storage data...");
    boolean success = true;
    // The media subfolders are listed individually; their Media parent is deleted afterwards, once
    // renaming its children has emptied it.
    String[] folders = new String[] { FOLDER_TEMP,
                                      FOLDER_AVATAR,
                                      FOLDER_GROUPS,
                                      FOLDER_MEDIA_IMAGES,
                                      FOLDER_MEDIA_VIDEOS,
                                      FOLDER_MEDIA_AUDIOS };

    for (String folder : folders)
    {
      File srcFolder = new File(legacyFolder.getPath() + File.separator + folder);
      File dstFolder = context.getExternalFilesDir(folder);
      // A missing destination or a failed rename marks the migration as failed, but the loop still
      // tries the remaining folders.
      if (dstFolder == null || !srcFolder.renameTo(dstFolder))
      {
        success = false;
      }
      else
      {
        MediaScannerConnection.scanFile(context,
                                        new String[] {srcFolder.getPath()},
                                        null,
                                        null);
      }
    }

    // The Media folder and then the legacy root are deleted only when every folder moved.
    // File.delete refuses non-empty directories, so leftover files keep the legacy folder in
    // place.
    if (success)
    {
      success = new File(legacyFolder.getPath() + File.separator + FOLDER_MEDIA).delete();
      if (success)
      {
        success = legacyFolder.delete();
      }
    }

    if (!success)
    {
      Log.i(LOG_TAG, "Migration of external storage data failed!");
    }
  }

  /**
   * Produces a prefix, a timestamp of the form yyyyMMdd_HHmmssSSS and the extension. Locale.US
   * keeps the digits ASCII, and two calls within the same millisecond produce the same name.
   */
  private static String buildLocalOutOfBandFileName(String extension)
  {
    if (extension == null)
    {
      return null;
    }

    String prefix;
    if (extension.equalsIgnoreCase("jpg"))
    {
      prefix = "AJOY_IMG";
    }
    else if (extension.equalsIgnoreCase("m4v") ||  extension.equalsIgnoreCase("mp4"))
    {
      prefix = "AJOY_VID";
    }
    else if (extension.equalsIgnoreCase("m4a"))
    {
      prefix = "AJOY_AUD";
    }
    else
    {
      return null;
    }

    DateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US);
    return (prefix + "_" + df.format(new Date()) + "." + extension);
  }

  /**
   * Deletes the entries directly inside the folder. listFiles returns null when the path is not a
   * readable directory, and that case is skipped.
   */
  private static void cleanFolder(Uri folderUri)
  {
    if (folderUri == null || folderUri.getPath() == null)
    {
      return;
    }

    File dir = new File(folderUri.getPath());
    File[] files = dir.listFiles();
    if (files != null)
    {
      for (File file : files)
      {
        file.delete();
      }
    }
  }

  /**
   * Returns null when external files storage is unavailable, and otherwise the legacy folder path
   * whether or not it exists.
   */
  private static File getLegacyAppFolder(Context context)
  {
    File externalFilesDir = context.getExternalFilesDir(null);
    if (externalFilesDir == null)
    {
      return null;
    }

    // Removes the package files path to reach the storage root, then appends APP_FOLDER. For
    // example, "/storage/emulated/0/Android/data/ch.elletia.ajoy/files" becomes
    // "/storage/emulated/0/aJoy".
    String externalDir = externalFilesDir.getAbsolutePath().replace("Android/data/ch.elletia.ajoy" + File.separator + "files", "");
    // The stripped path keeps its trailing separator, so APP_FOLDER is appended directly.
    return new File(externalDir + APP_FOLDER);
  }
}
