package so.kernel.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JInternalFrame;

import so.kernel.core.DesktopRecord;
import so.kernel.core.persistence.DesktopOutputStream;
import so.util.DebugOutput;

/**
 * Saves the desktop on the server: at logoff and every five minutes in between.
 */
public class DesktopSaveManager {

	private static final long PERIOD = 5 * 60 * 1000;

	private static Timer timer;

	/**
	 * The desktop's own state, then the number of binder windows and each of them.
	 */
	public static void saveDesktopNow() {
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		final boolean[] written = {false};
		// Swing state is read on the event dispatch thread; the server call is made from here.
		VisualBinderManager.onEDT(new Runnable() {
			public void run() {
				try {
					DesktopOutputStream sos = new DesktopOutputStream(bos);
					DesktopMain.sharedInstance().saveDesktop(sos);
					List<VisualBinder> frames = new ArrayList<VisualBinder>();
					for (JInternalFrame frame : DesktopMain.getAllInternalFrame()) {
						if (frame instanceof VisualBinder) {
							frames.add((VisualBinder) frame);
						}
					}
					sos.writeInt(frames.size());
					for (VisualBinder frame : frames) {
						sos.writeObject(frame);
					}
					sos.flush();
					written[0] = true;
				} catch (IOException ex) {
					Logger.getLogger(DesktopSaveManager.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
		});
		if (written[0]) {
			try {
				DesktopMain.connection.saveDesktopRecord(new DesktopRecord(bos.toByteArray()));
				DebugOutput.print("Desktop saved: " + bos.size() + " bytes");
			} catch (Exception ex) {
				Logger.getLogger(DesktopSaveManager.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
	}

	public static synchronized void startManager() {
		stopManager();
		timer = new Timer("DesktopSaveManager", true);
		timer.schedule(new TimerTask() {
			public void run() {
				if (DesktopMain.desktopReady()) {
					saveDesktopNow();
				}
			}
		}, PERIOD, PERIOD);
	}

	public static synchronized void stopManager() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
}
