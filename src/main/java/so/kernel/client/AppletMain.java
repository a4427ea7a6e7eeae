/*
 * Starts the desktop client inside a browser applet. init flags DesktopMain as running in an
 * applet and derives the server address and help base from the page. It then creates the main
 * frame and runs the login on a separate thread. When the session ends, frameClosed replaces the
 * applet's content with a label showing the end code.
 */
package so.kernel.client;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.FocusManager;
import javax.swing.JApplet;
import javax.swing.JLabel;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import so.kernel.core.exceptions.AppletGoodbyeException;
import so.util.DebugOutput;

public class AppletMain extends JApplet {

	private static final long serialVersionUID = 1L;
	static AppletMain instance;

	public void init() {
		instance = this;
		DesktopMain.isApplet = true;
		URL base = getCodeBase();
		// A code base without an explicit port reports -1 and falls back to 2006, so a page from
		// host h gives "//h:2006/", while port 8080 gives "//h:8080/".
		DesktopMain.hostName = "//" + base.getHost() + ":" + (base.getPort() == -1 ? 2006 : base.getPort()) + "/";
		try {
			// Resolving "." against the document base yields the page's directory, which Help
			// resolves its relative page paths against.
			Help.setHelpBase(new URL(getDocumentBase(), ".").toString());
		} catch (MalformedURLException ex) {
			Logger.getLogger(AppletMain.class.getName()).log(Level.SEVERE, null, ex);
		}
		// What main does after its arguments; init() blocks in the login, so not on the EDT.
		new Thread(new Runnable() {
			public void run() {
				FocusManager.setCurrentManager(new KernelFocusManager());
				RepaintManager.setCurrentManager(new KernelRepaintManager());
				try {
					DesktopMain.createMainFrame();
					DesktopMain.instance.init();
				} catch (AppletGoodbyeException ex) {
					DebugOutput.print("Applet session ended: " + ex.getCode());
				}
			}
		}, "AppletMain").start();
	}

	/**
	 * Queues the change with invokeLater, so any thread may call it; the code fills the {0}
	 * placeholder of the localized message.
	 */
	void frameClosed(final int code) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				getContentPane().removeAll();
				getContentPane().add(new JLabel(DesktopMain.lng("Session ended (code {0})", code), JLabel.CENTER));
				validate();
				repaint();
			}
		});
	}
}
