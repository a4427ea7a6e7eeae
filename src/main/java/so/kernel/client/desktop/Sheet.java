package so.kernel.client.desktop;

import javax.swing.JComponent;

/**
 * A window of the desktop's work area.
 */
public interface Sheet {

	JComponent getViewComponent();
}
