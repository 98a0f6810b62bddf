/*
 * Stores each cache entry as a file named after the key plus ".dat", inside one directory fixed at
 * construction. put replaces the whole file with the given bytes, get reads it back in 1024-byte
 * chunks into a new array, and contains only tests whether the file exists.
 */
package ch.elletia.ajoy.storage.avatar;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class AvatarCacheFile implements AvatarCacheInterface
{

	private final File m_storeDir;


	/**
	 * Rejects null or a path that exists but is not a directory; the result of mkdirs is not
	 * checked, so a directory that could not be created surfaces later as I/O exceptions from put
	 * or get.
	 */
	public AvatarCacheFile(File storeDirectory) throws IllegalArgumentException
	{
		// Check the directory
		if ((storeDirectory == null) || (storeDirectory.exists() && !storeDirectory.isDirectory()))
			throw new IllegalArgumentException("The store directory must be a directory");
		m_storeDir = storeDirectory;

		// Make sure the directory exists
		m_storeDir.mkdirs();
	}


	@Override
	public void put(String key, byte[] data) throws Exception
	{
		// Arguments
		if (data == null)
			throw new NullPointerException();

		// Open the output file
		File file = new File(m_storeDir, key+".dat");
		// FileOutputStream truncates an existing file, so a second put for the same key overwrites
		// the first.
		OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file));

		// Write all data
		try {
			outputStream.write(data);
		} finally {
			// Closing in finally flushes the buffered bytes to the file and releases the handle
			// even when the write throws.
			outputStream.close();
		}
	}

	@Override
	public byte[] get(String key) throws Exception
	{
		// Open the input file
		File file = new File(m_storeDir, key+".dat");
		// A missing file makes FileInputStream throw, so callers test contains first, as
		// AvatarCache does.
		InputStream inputStream = new BufferedInputStream(new FileInputStream(file));

		// Read all data
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[1024];
			int bytesRead;
			// read returns -1 at end of file; any shorter count is copied exactly, so a 2500-byte
			// file is read as 1024, 1024 and 452 bytes.
			while ((bytesRead = inputStream.read(buffer, 0, 1024)) != -1)
				outputStream.write(buffer, 0, bytesRead);
		} finally {
			inputStream.close();
		}

		return outputStream.toByteArray();
	}

	@Override
	public boolean contains(String key)
	{
		// Check whether the file exists
		File file = new File(m_storeDir, key+".dat");
		return file.exists();
	}

}
