package so.kernel.client;

public class ClientHistoricalTableManager {

	// One historical table per user.
	public static String getName() {
		return "HT_" + DesktopMain.getUserId();
	}
}
