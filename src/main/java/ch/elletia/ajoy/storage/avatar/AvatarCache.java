/*
 * Two-level avatar image cache, kept as one process-wide instance. It puts an in-memory map in
 * front of an optional on-disk store in the public "Avatar" directory. Writes go to memory and
 * then to disk. Reads check memory first, and on a disk hit they copy the bytes into memory so
 * later reads skip the file. The disk level stays null when the directory cannot be resolved or
 * opened, and lookups swallow exceptions and report a miss.
 */
package ch.elletia.ajoy.storage.avatar;

import android.content.Context;
import android.net.Uri;

import ch.elletia.ajoy.utilities.StorageHelper;

import java.io.File;

public class AvatarCache {

	// Cache are singleton
	private static AvatarCache m_instance = null;

	private final AvatarCacheInterface m_cacheMemory = new AvatarCacheMemory();
	private AvatarCacheInterface m_cacheFile = null;


	private AvatarCache(Context context)
	{
		// Get public storage directory
		Uri storageDirectory = StorageHelper.getExternalPublicFileUri(context, "Avatar", null);

		// Open the store directory
		try {
			if ((storageDirectory != null) && (storageDirectory.getPath() != null))
				m_cacheFile = new AvatarCacheFile(new File(storageDirectory.getPath()));
		}
		catch(Exception e) {
			// Any failure to open the store leaves the cache memory-only rather than failing
			// construction.
			m_cacheFile = null;
		}
	}

	public static AvatarCache getInstance(Context context){
		if (m_instance==null)
			m_instance = new AvatarCache(context);
		return m_instance;
	}

	/**
	 * The memory level runs first and throws NullPointerException on a null key or data, so
	 * nothing reaches disk in that case; if the disk write throws, memory already holds the entry.
	 */
	synchronized public void putImage(String key, byte[] data) throws Exception
	{
		// Save the image into the cache
		m_cacheMemory.put(key, data);
		if (m_cacheFile!=null)
			m_cacheFile.put(key, data);
	}

	synchronized public byte[] getImage(String key)
	{
		try {
			// Memory cache first
			if (m_cacheMemory.contains(key))
				return m_cacheMemory.get(key);

			// Then the file cache...
			if ((m_cacheFile!=null) && m_cacheFile.contains(key))
			{
				// ... and also store it into the memory cache
				byte[] data = m_cacheFile.get(key);
				// The memory level rejects null data, so a null read is returned without being
				// cached.
				if (data != null)
					m_cacheMemory.put(key, data);
				return data;
			}
		}
		catch (Exception e) {}

		return null;
	}

	synchronized public boolean containsImage(String key)
	{
		try {
			if (m_cacheMemory.contains(key))
				return true;
			if ((m_cacheFile!=null) && m_cacheFile.contains(key))
				return true;
		}
		catch (Exception e) {}

		return false;
	}


}
