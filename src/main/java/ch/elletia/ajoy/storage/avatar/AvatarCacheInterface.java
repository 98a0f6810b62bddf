/*
 * Contract for one cache level: store, fetch and test byte arrays by key.
 */
package ch.elletia.ajoy.storage.avatar;

public interface AvatarCacheInterface {

	public void put(String key, byte[] data) throws Exception;
	public byte[] get(String key) throws Exception;
	public boolean contains(String key) throws Exception;

}
