/*
 * saveDesktop writes a block holding only the orientation int, and loadDesktop reads the same
 * layout back, so the two must change together; setOrientation throws IllegalArgumentException for
 * a value other than HORIZONTAL or VERTICAL.
 */
package so.kernel.client;

import java.io.IOException;

import javax.swing.JToolBar;

import so.kernel.core.persistence.DesktopInputStream;
import so.kernel.core.persistence.DesktopObject;
import so.kernel.core.persistence.DesktopOutputStream;

/**
 * A tool bar that keeps its orientation in the saved desktop.
 */
public class KToolBar extends JToolBar implements DesktopObject {

	private static final long serialVersionUID = 1L;

	public void saveDesktop(DesktopOutputStream sos) throws IOException {
		sos.beginBlock();
		sos.writeInt(getOrientation());
		sos.endBlock();
	}

	public void loadDesktop(DesktopInputStream sis) throws IOException {
		sis.beginBlock();
		setOrientation(sis.readInt());
		sis.endBlock();
	}
}
