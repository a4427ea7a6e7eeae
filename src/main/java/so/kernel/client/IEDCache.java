package so.kernel.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.kernel.client.cache.LocalCache;
import so.kernel.core.DataSet;
import so.kernel.core.cache.LocalCacheItem;
import so.kernel.core.cache.Util;

/**
 * The initial empty documents (IED) of the library's shortcuts, the data an "open" answered,
 * kept in the local disk cache between sessions.
 */
public class IEDCache {

	private static final String ID = "ied";
	private static final IEDCache instance = new IEDCache();

	private HashMap<Integer, DataSet> cache = new HashMap<Integer, DataSet>();
	private boolean changed = false;

	private IEDCache() {
	}

	public static IEDCache getInstance() {
		return instance;
	}

	/**
	 * Loads the entries of earlier sessions, so that the next save keeps them.
	 */
	@SuppressWarnings("unchecked")
	public synchronized void install() {
		cache = new HashMap<Integer, DataSet>();
		changed = false;
		try {
			LocalCacheItem item = LocalCache.loadCacheItem(ID);
			if (item != null) {
				ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(item.getData()));
				cache = (HashMap<Integer, DataSet>) in.readObject();
				in.close();
			}
		} catch (Exception ex) {
			Logger.getLogger(IEDCache.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	public synchronized void uninstall() {
		saveCachedIED();
		cache.clear();
	}

	public synchronized void put(int shortcutId, DataSet data) {
		cache.put(shortcutId, data);
		changed = true;
	}

	/**
	 * Runs every second; writes to disk only after a change.
	 */
	public synchronized void saveCachedIED() {
		if (!changed) {
			return;
		}
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bos);
			out.writeObject(cache);
			out.close();
			byte[] data = bos.toByteArray();
			LocalCache.saveCacheItem(ID, new LocalCacheItem(data, Util.hash(data)));
			changed = false;
		} catch (Exception ex) {
			Logger.getLogger(IEDCache.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
}
