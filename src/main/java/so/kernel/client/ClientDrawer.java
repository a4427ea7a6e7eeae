package so.kernel.client;

import so.kernel.core.Drawer;

/**
 * The client side binder of a folder.
 */
public class ClientDrawer extends Drawer {

	private static final long serialVersionUID = 1L;
}
