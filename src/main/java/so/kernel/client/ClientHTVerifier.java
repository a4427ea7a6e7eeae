package so.kernel.client;

import so.util.DebugOutput;

// Historical tables are per user: traces the one this session uses.
public class ClientHTVerifier {

	public static void init() {
		DebugOutput.print("Historical table: " + ClientHistoricalTableManager.getName());
	}
}
