// Stand-in for the framework's locale utilities: the language codes the server supports.
package so.swing;

import java.util.ArrayList;
import java.util.List;

public class LocaleUtil {

	private static List<String> supportedLng = new ArrayList<String>();

	public static synchronized void setSupportedLng(List<String> lngs) {
		supportedLng = new ArrayList<String>(lngs);
	}
}
