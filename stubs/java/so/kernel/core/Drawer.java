// Stand-in for the framework's drawer binder (a folder of shortcuts on the desktop).
package so.kernel.core;

public class Drawer extends Binder {

	private static final long serialVersionUID = 1L;
}
