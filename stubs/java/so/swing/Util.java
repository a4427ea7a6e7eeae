// Stand-in for the framework's Swing utilities: the global button icon size.
package so.swing;

public class Util {

	public static int ICON_SIZE_BUTTON = 16;
}
