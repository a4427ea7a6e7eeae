// Stand-in for the framework's locale initialiser: Swing's default locale follows the JVM's.
package so.i18n.locale;

import java.util.Locale;

import javax.swing.JComponent;

public class Initializer {

	public static void init() {
		JComponent.setDefaultLocale(Locale.getDefault());
	}
}
