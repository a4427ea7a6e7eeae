/*
 * Registers a notify listener, at most once, that turns each MESSAGE event into a non-modal
 * information dialog over the desktop. The dialog is built later on the EDT, so the notifying
 * thread never waits for the user to close it.
 */
package so.kernel.client;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import so.kernel.core.callback.NotifyListener;
import so.kernel.core.events.NotifyEvent;

// Shows the administrator's messages in a small window that does not block the desktop.
public class MessageWindow {

	private static boolean installed = false;

	public static synchronized void init() {
		// The installed flag is only read and set inside this synchronized method, so repeated
		// calls never add a second listener that would show each message twice.
		if (!installed) {
			installed = true;
			DesktopMain.addNotifyListener(new NotifyListener() {
				public void notify(final NotifyEvent e) {
					if (e.getID() == NotifyEvent.MESSAGE) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								JDialog d = new JOptionPane(e.getSource(), JOptionPane.INFORMATION_MESSAGE)
										.createDialog(DesktopMain.sharedInstance(), DesktopMain.lng("Message"));
								d.setModal(false);
								d.setVisible(true);
							}
						});
					}
				}
			});
		}
	}
}
