/*
 * Looks up skin settings from skin.properties beside DefaultSkinHook. The first call loads the
 * file and later calls reuse it, and the static synchronized method makes concurrent first callers
 * load it only once. An IOException is only logged, so keys the table lacks come back null.
 */
package so.kernel.client.skinParsers;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.kernel.client.skin.DefaultSkinHook;

/**
 * The skin's settings, read once from skin.properties beside the skin's anchor class.
 */
public class ClientSkinProperties {

	private static Properties properties;

	public static synchronized String getSkinProperty(String key) {
		if (properties == null) {
			properties = new Properties();
			try (InputStream in = DefaultSkinHook.class.getResourceAsStream("skin.properties")) {
				properties.load(in);
			} catch (IOException ex) {
				Logger.getLogger(ClientSkinProperties.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
		return properties.getProperty(key);
	}
}
