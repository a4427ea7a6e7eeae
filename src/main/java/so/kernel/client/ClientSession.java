package so.kernel.client;

import java.util.Timer;

// The timers of one logged-in session.
public class ClientSession {

	private static ClientTaskGroup group;

	public static void install() {
		group = new ClientTaskGroup();
		// The clock starts now: initFrame sets it only once the frame shows, seconds after the first check.
		DesktopMain.setUserActivity();
		Timer timer = new Timer("InactivityCheck", true);
		timer.schedule(new InactivityCheckTask(), 1000, 1000);
		group.addTask(timer);
		DesktopMain.sharedInstance().setEnabled("soDisconnect", true);
	}

	public static void uninstall() {
		group.cancel();
	}

	public static ClientTaskGroup getClientTaskGroup() {
		return group;
	}
}
