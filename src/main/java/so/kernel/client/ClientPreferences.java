package so.kernel.client;

import java.util.prefs.Preferences;

// Local overrides of server settings, read once per desktop load.
public class ClientPreferences {

	private static Boolean refTablePreload;

	public static synchronized boolean isRefTablePreload() {
		if (refTablePreload == null) {
			refTablePreload = Preferences.userNodeForPackage(ClientPreferences.class).getBoolean("refTablePreload", true);
		}
		return refTablePreload;
	}

	public static synchronized void dropCachedValues() {
		refTablePreload = null;
	}
}
