package so.kernel.client;

import java.util.LinkedList;

// A stack of status messages; the top one is shown on the desktop, or on the login dialog before it.
public class StatusLine {

	private static final StatusLine instance = new StatusLine();
	private final LinkedList<String> messages = new LinkedList<String>();

	public static StatusLine getInstance() {
		return instance;
	}

	public synchronized void pushMessage(String message) {
		messages.addFirst(message);
		show(message);
	}

	public synchronized void popMessage() {
		if (!messages.isEmpty()) {
			messages.removeFirst();
		}
		show(messages.isEmpty() ? "" : messages.getFirst());
	}

	private void show(final String message) {
		if (DesktopMain.desktopVisible()) {
			// At once when already on the EDT: a message posted later would land on the next
			// desktop after a logoff.
			Resources.onEDT(new Runnable() {
				public void run() {
					DesktopMain.setStatusLabel(message);
				}
			});
		} else {
			LoginDialog.showStatus(message);
		}
	}
}
