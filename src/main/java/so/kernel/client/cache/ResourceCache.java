package so.kernel.client.cache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Resources loaded for the session (the translator's bundles). Cleared when the server says its
 * resources changed, so they are loaded again.
 */
public class ResourceCache {

	private static ResourceCache instance;

	private final Map<String, Object> map = Collections.synchronizedMap(new HashMap<String, Object>());

	public static void installInstance() {
		instance = new ResourceCache();
	}

	public static ResourceCache getInstance() {
		return instance;
	}

	public Object get(String key) {
		return map.get(key);
	}

	public void put(String key, Object value) {
		map.put(key, value);
	}

	public void clear() {
		map.clear();
		ResourceBundle.clearCache();
	}
}
