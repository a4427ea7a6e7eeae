/*
 * Routes an error up a chain of messengers: with parents, each one gets the error and nothing is
 * shown here. At the top, the error is unwrapped, turned into a text and shown in an error dialog
 * over the parent component, its title prefixed with the binder shortcut's caption when one is
 * set.
 */
package so.kernel.client;

import java.awt.Component;
import java.rmi.ServerException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import so.kernel.core.Binder;
import so.swing.KOptionPane;

// Hands an error up to its parents; the top of a chain shows it to the user.
public class ServerErrorMessenger implements ErrorMessenger {

	private final Component parent;
	private final List<ErrorMessenger> parents = new ArrayList<ErrorMessenger>();
	private Binder binder;

	public ServerErrorMessenger(Component parent) {
		this.parent = parent;
	}

	public void setBinder(Binder binder) {
		this.binder = binder;
	}

	public void addParent(ErrorMessenger messenger) {
		parents.add(messenger);
	}

	public void handleErrorObject(Object error) {
		// The error goes to every entry, so a parent added twice receives it twice.
		if (!parents.isEmpty()) {
			for (ErrorMessenger m : parents) {
				m.handleErrorObject(error);
			}
			return;
		}
		// RMI wraps the server's own exceptions in ServerException.
		if (error instanceof ServerException && ((Throwable) error).getCause() != null) {
			error = ((Throwable) error).getCause();
		}
		// A Throwable shows its own message; any other object is turned into a string and
		// translated. A null message falls back to toString.
		Object message = error instanceof Throwable ? ((Throwable) error).getMessage() : DesktopMain.lng(String.valueOf(error));
		if (message == null) {
			message = error.toString();
		}
		String title = DesktopMain.lng("Error");
		if (binder != null && binder.getParentShortcut() != null) {
			title = binder.getParentShortcut().getCaption() + " - " + title;
		}
		KOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
	}
}
