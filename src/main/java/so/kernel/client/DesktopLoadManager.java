package so.kernel.client;

import java.io.ByteArrayInputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JInternalFrame;

import so.kernel.core.DesktopRecord;
import so.kernel.core.persistence.DesktopInputStream;

/**
 * Restores the desktop that DesktopSaveManager saved on the server.
 */
public class DesktopLoadManager {

	/**
	 * Null when the user has none or the server cannot give it; the defaults then stand.
	 */
	public static DesktopRecord loadDesktopRecord() {
		try {
			return DesktopMain.connection.loadDesktopRecord();
		} catch (Exception ex) {
			Logger.getLogger(DesktopLoadManager.class.getName()).log(Level.SEVERE, null, ex);
			return null;
		}
	}

	public static void loadDesktop(DesktopRecord record, boolean withSheets) {
		if (record == null) {
			return;
		}
		try {
			DesktopInputStream sis = new DesktopInputStream(new ByteArrayInputStream(record.getData()));
			DesktopMain.sharedInstance().loadDesktop(sis);
			if (!withSheets) {
				return;
			}
			int n = sis.readInt();
			for (int i = 0; i < n; i++) {
				final JInternalFrame frame = (JInternalFrame) sis.readObject();
				VisualBinderManager.onEDT(new Runnable() {
					public void run() {
						DesktopMain.addJInternalFrameToDesktopPane(frame);
					}
				});
			}
		} catch (Exception ex) {
			// What was read so far stands; the rest keeps its defaults.
			Logger.getLogger(DesktopLoadManager.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
}
