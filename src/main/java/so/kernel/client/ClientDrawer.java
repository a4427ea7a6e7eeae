/*
 * A Drawer subclass that adds only its own serialization version.
 */
package so.kernel.client;

import so.kernel.core.Drawer;

public class ClientDrawer extends Drawer {

	private static final long serialVersionUID = 1L;
}
