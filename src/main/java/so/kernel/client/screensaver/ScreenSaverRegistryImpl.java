package so.kernel.client.screensaver;

/**
 * The user's screen saver; the desktop record saves and restores it.
 */
public class ScreenSaverRegistryImpl {

	public static final ScreenSaverRegistryImpl instance = new ScreenSaverRegistryImpl();

	private ScreenSaver active = new ScreenSaver();

	/**
	 * A new session starts with the default until its desktop record is loaded.
	 */
	public void init() {
		active = new ScreenSaver();
	}

	public ScreenSaver getActiveScreenSaver() {
		return active;
	}

	public void putActiveScreenSaver(ScreenSaver screenSaver) {
		if (screenSaver != null) {
			active = screenSaver;
		}
	}
}
