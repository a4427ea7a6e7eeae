package so.kernel.client.i18n;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import so.i18n.Translator;
import so.kernel.client.cache.ResourceCache;

/**
 * Texts from the bundle so.kernel.client.i18n.<bundle>; a text it lacks stays as written.
 */
public class DefaultTranslator implements Translator {

	public String translate(String bundle, String key, Locale locale) {
		ResourceBundle rb = bundle(bundle, locale);
		return rb != null && key != null && rb.containsKey(key) ? rb.getString(key) : key;
	}

	private static ResourceBundle bundle(String name, Locale locale) {
		// Texts are asked for before the session's cache is installed
		ResourceCache cache = ResourceCache.getInstance();
		String id = "bundle." + name + '_' + locale;
		Object rb = cache == null ? null : cache.get(id);
		if (rb == null) {
			try {
				rb = ResourceBundle.getBundle("so.kernel.client.i18n." + name, locale);
			} catch (MissingResourceException ex) {
				rb = Boolean.FALSE;
			}
			if (cache != null) {
				cache.put(id, rb);
			}
		}
		return rb instanceof ResourceBundle ? (ResourceBundle) rb : null;
	}
}
