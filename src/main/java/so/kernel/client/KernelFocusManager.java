package so.kernel.client;

import java.awt.event.KeyEvent;

import javax.swing.DefaultFocusManager;

// Keys without modifiers anywhere in the client count as user activity.
public class KernelFocusManager extends DefaultFocusManager {

	public boolean dispatchKeyEvent(KeyEvent e) {
		if (e.getID() == KeyEvent.KEY_PRESSED && e.getModifiersEx() == 0) {
			DesktopMain.setUserActivity();
		}
		return super.dispatchKeyEvent(e);
	}
}
