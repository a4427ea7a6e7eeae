/*
 * Builds a listener that reacts only to SHUTDOWN events by warning the user, over the desktop, to
 * save and log off. Each call returns a new listener, so registering two shows the warning twice.
 */
package so.kernel.client;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import so.kernel.core.callback.NotifyListener;
import so.kernel.core.events.NotifyEvent;
import so.swing.KOptionPane;

public class ShutdownNotifyHandler {

	public static NotifyListener createShutdownHandler() {
		return new NotifyListener() {
			public void notify(NotifyEvent e) {
				if (e.getID() == NotifyEvent.SHUTDOWN) {
					// Shown later on the EDT: the RMI thread must not wait for the user.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							KOptionPane.showMessageDialog(DesktopMain.sharedInstance(),
									DesktopMain.lng("The server is shutting down. Please save your work and log off."),
									DesktopMain.lng("Warning"), JOptionPane.WARNING_MESSAGE);
						}
					});
				}
			}
		};
	}
}
