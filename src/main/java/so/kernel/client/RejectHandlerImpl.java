package so.kernel.client;

import javax.swing.JOptionPane;

import so.rmi.transport.RejectHandler;
import so.swing.KOptionPane;

// The server refused the signalling channel (e.g. too many users).
public class RejectHandlerImpl implements RejectHandler {

	public void reject(String reason) {
		KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), reason, DesktopMain.lng("Connection refused"),
				JOptionPane.ERROR_MESSAGE);
		DesktopMain.goodBye(14);
	}
}
