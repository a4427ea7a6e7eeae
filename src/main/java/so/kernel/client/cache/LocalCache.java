package so.kernel.client.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.kernel.client.DesktopMain;
import so.kernel.core.cache.LocalCacheItem;

/**
 * Keeps items the server sent (data and its hash) on disk under ~/.SOClassCache/<id>/, so that a
 * later session only asks the server whether its copy is still current.
 */
public class LocalCache {

	private static LocalCache instance;

	/**
	 * The path elements of the cache directory below ~/.SOClassCache; null ones are skipped.
	 * Until set, the server id alone is used.
	 */
	private String[] id;

	public static void installLocalCache() {
		instance = new LocalCache();
	}

	public static LocalCache getInstance() {
		return instance;
	}

	public void setId(String[] id) {
		this.id = id;
	}

	/**
	 * The server's address as a directory name: "//srv.x:2006/" gives "srv_x_2006"; null before
	 * the address is known.
	 */
	public static String getServerId() {
		try {
			// hostName is package-private in DesktopMain
			Field f = DesktopMain.class.getDeclaredField("hostName");
			f.setAccessible(true);
			String host = (String) f.get(null);
			return host == null ? null : host.replaceAll("^/+|/+$", "").replaceAll("[^A-Za-z0-9-]", "_");
		} catch (Exception ex) {
			Logger.getLogger(LocalCache.class.getName()).log(Level.SEVERE, null, ex);
			return null;
		}
	}

	private static File dir() {
		File dir = new File(System.getProperty("user.home"), ".SOClassCache");
		String[] path = instance.id != null ? instance.id : new String[]{getServerId()};
		for (String s : path) {
			if (s != null) {
				dir = new File(dir, s);
			}
		}
		return dir;
	}

	/**
	 * Null when there is no copy; a damaged copy counts as none, so the server sends a new one.
	 */
	public static LocalCacheItem loadCacheItem(String id) {
		File file = new File(dir(), id);
		if (!file.isFile()) {
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			byte[][] item = (byte[][]) in.readObject();
			return new LocalCacheItem(item[0], item[1]);
		} catch (Exception ex) {
			Logger.getLogger(LocalCache.class.getName()).log(Level.SEVERE, null, ex);
			return null;
		}
	}

	public static void saveCacheItem(String id, LocalCacheItem item) {
		File dir = dir();
		dir.mkdirs();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, id)))) {
			out.writeObject(new byte[][]{item.getData(), item.getHash()});
		} catch (IOException ex) {
			Logger.getLogger(LocalCache.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
}
