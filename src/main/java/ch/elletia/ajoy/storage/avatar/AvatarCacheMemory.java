/*
 * Unbounded in-process cache level backed by a HashMap, whose entries stay until the object is
 * dropped. Null keys, and null data on put, are rejected with NullPointerException before the map
 * is touched.
 */
package ch.elletia.ajoy.storage.avatar;

import java.util.HashMap;

public class AvatarCacheMemory implements AvatarCacheInterface {

	private final HashMap<String, byte[]> m_cache = new HashMap<String, byte[]>();


	public AvatarCacheMemory()
	{
	}


	@Override
	public void put(String key, byte[] data) throws NullPointerException
	{
		// Arguments
		if ((key==null) || (data==null))
			throw new NullPointerException();

		// Store the data
		m_cache.put(key, data);
	}

	@Override
	public byte[] get(String key) throws NullPointerException
	{
		// Arguments
		if (key==null)
			throw new NullPointerException();

		// An unknown key gives null, as HashMap.get does.
		return m_cache.get(key);
	}

	@Override
	public boolean contains(String key) throws NullPointerException
	{
		// Arguments
		if (key==null)
			throw new NullPointerException();

		return m_cache.containsKey(key);
	}

}
