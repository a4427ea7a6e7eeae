// Stand-in for the framework's formatted messages: translated pattern, then MessageFormat.
package so.i18n;

import java.text.MessageFormat;

import javax.swing.JComponent;

public class IntlFormat {

	public static String createMessage(String bundle, String pattern, Object value) {
		Object[] args = value instanceof Object[] ? (Object[]) value : new Object[]{value};
		return new MessageFormat(IntlObj.createMessage(bundle, pattern), JComponent.getDefaultLocale()).format(args);
	}
}
