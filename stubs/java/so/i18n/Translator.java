// Stand-in for the framework's translator interface: looks up a key of a bundle in a locale.
package so.i18n;

import java.util.Locale;

public interface Translator {

	String translate(String bundle, String key, Locale locale);
}
