/*
 * Each BackupDataOutput or BackupDataInput constructor registers a Stream and returns its id.
 * Android's classes pass that id back as ptr on every later native call, and FileHelper receives
 * the same ids as data and backupReader. Input keeps the count of unread data bytes of the current
 * entity in m_Left. That lets headers, partial reads, skips and file restores stay aligned with
 * the key, size, bytes layout that Output writes.
 */
package ch.elletia.ajoy;

import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.res.android.NativeObjRegistry;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stands in for the native part of Android's key/value backup, which Robolectric lacks: the
 * transport's data file behind BackupDataOutput and BackupDataInput (each entity as key, size,
 * bytes) and the file copying of FileBackupHelperBase (SharedPreferencesBackupHelper). It keeps no
 * state snapshots, so every backup is a full one. Registered for all tests in robolectric.properties.
 */
public class ShadowBackupNative
{
    /**
     * One registry serves all three shadows, so an id from either constructor can be resolved by
     * any of them.
     */
    private static final NativeObjRegistry<Stream> s_Streams = new NativeObjRegistry<>(Stream.class);

    private static class Stream
    {
        DataOutputStream m_Out;
        DataInputStream m_In;
        /**
         * Empty until setKeyPrefix_native runs; after that it is the prefix plus a colon, so with
         * prefix prefs the key a is written as prefs:a.
         */
        String m_KeyPrefix = "";
        /**
         * Data bytes of the current entity not read yet: readNextHeader sets it, reads lower it,
         * and skips and file restores reset it to zero.
         */
        int m_Left;
    }

    @Implements(BackupDataOutput.class)
    public static class Output
    {
        @Implementation
        protected static long ctor(FileDescriptor fd)
        {
            Stream stream = new Stream();
            stream.m_Out = new DataOutputStream(new FileOutputStream(fd));
            return s_Streams.register(stream);
        }

        @Implementation
        protected static void setKeyPrefix_native(long ptr, String keyPrefix)
        {
            s_Streams.getNativeObject(ptr).m_KeyPrefix = keyPrefix + ":";
        }

        @Implementation
        protected static int writeEntityHeader_native(long ptr, String key, int dataSize) throws IOException
        {
            Stream stream = s_Streams.getNativeObject(ptr);
            stream.m_Out.writeUTF(stream.m_KeyPrefix + key);
            stream.m_Out.writeInt(dataSize);
            // Returns 0 for a written header, while the data write returns the number of bytes
            // written.
            return 0;
        }

        @Implementation
        protected static int writeEntityData_native(long ptr, byte[] data, int size) throws IOException
        {
            s_Streams.getNativeObject(ptr).m_Out.write(data, 0, size);
            return size;
        }
    }

    @Implements(BackupDataInput.class)
    public static class Input
    {
        @Implementation
        protected static long ctor(FileDescriptor fd)
        {
            Stream stream = new Stream();
            stream.m_In = new DataInputStream(new FileInputStream(fd));
            return s_Streams.register(stream);
        }

        @Implementation
        protected int readNextHeader_native(long ptr,
                @ClassName("android.app.backup.BackupDataInput$EntityHeader") Object header) throws IOException
        {
            Stream stream = s_Streams.getNativeObject(ptr);
            // First skips whatever the caller left unread of the previous entity, so the next
            // header is read at its true start; on the first call m_Left is 0 and nothing is
            // skipped.
            skipEntityData_native(ptr);
            // End of data is detected by available() returning zero, and is reported as 1, while a
            // header that was read is reported as 0.
            if (stream.m_In.available() == 0)
            {
                return 1; // end of data
            }
            // The key and size are written into the caller's EntityHeader object by reflection.
            ReflectionHelpers.setField(header, "key", stream.m_In.readUTF());
            stream.m_Left = stream.m_In.readInt();
            ReflectionHelpers.setField(header, "dataSize", stream.m_Left);
            return 0;
        }

        @Implementation
        protected int readEntityData_native(long ptr, byte[] data, int offset, int size) throws IOException
        {
            Stream stream = s_Streams.getNativeObject(ptr);
            // The read is capped at m_Left, so asking for more than the entity holds never
            // consumes the next header.
            int count = stream.m_In.read(data, offset, Math.min(size, stream.m_Left));
            stream.m_Left -= count;
            return count;
        }

        @Implementation
        protected int skipEntityData_native(long ptr) throws IOException
        {
            Stream stream = s_Streams.getNativeObject(ptr);
            // Moves the stream to the next header however much of the entity was read.
            stream.m_In.skipNBytes(stream.m_Left);
            stream.m_Left = 0;
            return 0;
        }
    }

    @Implements(className = "android.app.backup.FileBackupHelperBase")
    public static class FileHelper
    {
        @Implementation
        protected static int performBackup_native(FileDescriptor oldState, long data, FileDescriptor newState,
                String[] files, String[] keys) throws IOException
        {
            // Files and keys are paired by index; files that do not exist are skipped, and the old
            // and new state descriptors are never read or written.
            for (int i = 0; i < files.length; i++)
            {
                if (new File(files[i]).exists())
                {
                    byte[] bytes = Files.readAllBytes(Paths.get(files[i]));
                    // data is an Output id, so the entity goes to that Output's stream under its
                    // key prefix.
                    Output.writeEntityHeader_native(data, keys[i], bytes.length);
                    Output.writeEntityData_native(data, bytes, bytes.length);
                }
            }
            return 0;
        }

        @Implementation
        protected static int writeFile_native(long ptr, String filename, long backupReader) throws IOException
        {
            // backupReader is an Input id. The rest of its current entity is written to the file,
            // replacing any content, and m_Left is zeroed so the next header read skips nothing.
            Stream stream = s_Streams.getNativeObject(backupReader);
            Files.write(Paths.get(filename), stream.m_In.readNBytes(stream.m_Left));
            stream.m_Left = 0;
            return 0;
        }
    }
}
