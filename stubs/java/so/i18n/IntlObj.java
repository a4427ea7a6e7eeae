// Stand-in for the framework's message translation: the Translator named by system property so.i18n.Translator.
package so.i18n;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

public class IntlObj {

	private static String translatorName;
	private static Translator translator;

	public static String createMessage(String bundle, String key) {
		Translator t = getTranslator();
		String s = t == null ? null : t.translate(bundle, key, JComponent.getDefaultLocale());
		return s == null ? key : s;
	}

	// The property may change (or be set late), so the translator is reloaded when its name differs.
	private static synchronized Translator getTranslator() {
		String name = System.getProperty("so.i18n.Translator");
		if (name != null && !name.equals(translatorName)) {
			translatorName = name;
			translator = null;
			try {
				translator = (Translator) Class.forName(name).getDeclaredConstructor().newInstance();
			} catch (Exception ex) {
				Logger.getLogger(IntlObj.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
		return name == null ? null : translator;
	}
}
