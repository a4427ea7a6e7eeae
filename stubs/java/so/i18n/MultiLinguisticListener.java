// Stand-in for the framework's language change listener.
package so.i18n;

import java.util.Locale;

public interface MultiLinguisticListener {

	void languageChanged(Locale newLocale);
}
