package so.kernel.client.desktop;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;

/**
 * Wraps an internal frame that is not a Sheet itself.
 */
public class SheetComponent implements Sheet {

	private final JInternalFrame frame;

	public SheetComponent(JInternalFrame frame) {
		this.frame = frame;
	}

	public JComponent getViewComponent() {
		return frame;
	}
}
