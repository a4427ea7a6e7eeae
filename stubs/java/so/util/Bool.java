// Stand-in for the framework's lenient boolean parser.
package so.util;

public class Bool {

	public static Boolean parseBoolean(String s) {
		if (s == null) {
			return null;
		}
		s = s.trim().toLowerCase();
		if (s.equals("true") || s.equals("yes") || s.equals("on") || s.equals("1")) {
			return Boolean.TRUE;
		}
		if (s.equals("false") || s.equals("no") || s.equals("off") || s.equals("0")) {
			return Boolean.FALSE;
		}
		return null;
	}
}
