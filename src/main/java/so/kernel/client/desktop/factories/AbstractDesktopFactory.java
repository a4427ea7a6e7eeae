package so.kernel.client.desktop.factories;

import so.kernel.client.desktop.DesktopSkin;

/**
 * Makes the desktop's skin; this client has the default skin only.
 */
public class AbstractDesktopFactory {

	private static final AbstractDesktopFactory instance = new AbstractDesktopFactory();

	public static AbstractDesktopFactory getInstance() {
		return instance;
	}

	public DesktopSkin createDesktopSkin() {
		return new DesktopSkin();
	}
}
