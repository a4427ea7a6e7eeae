package so.kernel.client;

import so.kernel.core.callback.NotifyListener;
import so.kernel.core.events.NotifyEvent;
import so.util.DebugOutput;

// Traces the reference tables the server reports as changed (the cache drops them elsewhere).
public class ClientReferenceVerifier {

	private static boolean installed = false;

	public static synchronized void init() {
		if (!installed) {
			installed = true;
			DesktopMain.addNotifyListener(new NotifyListener() {
				public void notify(NotifyEvent e) {
					if (e.getID() == NotifyEvent.REFERENCE_TABLE) {
						DebugOutput.print("Reference table changed: " + e.getSource());
					}
				}
			});
		}
	}
}
