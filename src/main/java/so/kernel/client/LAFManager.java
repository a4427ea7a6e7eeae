/*
 * Switches the Swing look and feel on the event dispatch thread through Resources.onEDT and
 * refreshes every open window; waitWhileSettingLAF delegates to Resources.waitEDT.
 */
package so.kernel.client;

import java.awt.Window;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class LAFManager {

	// theme: an installed look and feel's name (e.g. "Metal") or a class name.
	public static void setCurrentLafTheme(final String theme) {
		Resources.onEDT(new Runnable() {
			public void run() {
				String cls = theme;
				// Names match case-insensitively and the last match wins; with no match, the theme
				// itself is tried as a class name.
				for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
					if (info.getName().equalsIgnoreCase(theme)) {
						cls = info.getClassName();
					}
				}
				try {
					UIManager.setLookAndFeel(cls);
				} catch (Exception ex) {
					Logger.getLogger(LAFManager.class.getName()).log(Level.SEVERE, null, ex);
					// On failure no window is refreshed, and the previous look and feel stays.
					return;
				}
				for (Window w : Window.getWindows()) {
					SwingUtilities.updateComponentTreeUI(w);
				}
			}
		});
	}

	public static void waitWhileSettingLAF() {
		Resources.waitEDT();
	}
}
