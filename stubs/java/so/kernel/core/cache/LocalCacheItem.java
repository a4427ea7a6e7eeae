// Stand-in for the framework's local cache entry: the cached bytes and their hash.
package so.kernel.core.cache;

import java.io.Serializable;

public class LocalCacheItem implements Serializable {

	private static final long serialVersionUID = 1L;
	private final byte[] data;
	private final byte[] hash;

	public LocalCacheItem(byte[] data, byte[] hash) {
		this.data = data;
		this.hash = hash;
	}

	public byte[] getData() {
		return data;
	}

	public byte[] getHash() {
		return hash;
	}
}
