// Stand-in for the framework's global settings class: version and visual page constants, home directory.
package so.kernel;

public class Global {

	public static final String PROJECT_VERSION = "1.0";
	public static int VISUAL_PAGE_DOT_PIXEL = 1;
	public static int VISUAL_PAGE_DOT_PERCENT = 100;
	public static boolean ALWAYS_HAVE_DAYS_OF_PREVIOUS_MONTH = false;
	public static String HOME_DIR;

	public static void set_HOME_DIR() {
		HOME_DIR = System.getProperty("so.home", System.getProperty("user.dir"));
	}
}
