package so.kernel.client;

import javax.swing.JComponent;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import so.util.DebugOutput;

// Reports Swing components changed off the event dispatch thread.
public class KernelRepaintManager extends RepaintManager {

	public synchronized void addInvalidComponent(JComponent c) {
		check(c);
		super.addInvalidComponent(c);
	}

	public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
		check(c);
		super.addDirtyRegion(c, x, y, w, h);
	}

	private void check(JComponent c) {
		// Components not yet on screen may still be built on any thread.
		if (c.isShowing() && !SwingUtilities.isEventDispatchThread()) {
			DebugOutput.warning("Swing used off the EDT: " + c.getClass().getName());
		}
	}
}
