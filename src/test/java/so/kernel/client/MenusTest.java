/*
 * Runs the desktop's File, Window and Help commands in one client session, in name order, with
 * desk shared between tests. act fires either a named action from the desktop's action map or the
 * root pane action bound to a key, queued on the EDT. pane polls every showing window for an
 * option pane whose text contains a fragment, and answer clicks a button on it. The session moves
 * from a new folder and clearing the desktop, through help and About, to a disconnect and relogin
 * as bob. It ends with an exit whose code ExitTrap records.
 */
package so.kernel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.*;
import java.awt.event.*;
import java.util.*;
import java.util.concurrent.Callable;

import javax.swing.*;

import org.junit.*;
import org.junit.runners.MethodSorters;

import so.kernel.server.Server;

/** File, Window and Help through DesktopMain's actions and keys, in one session. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {

	/**
	 * Ctrl+Alt, the modifiers of the Disconnect (H) and Exit (X) keys used below.
	 */
	static final int CA = KeyEvent.CTRL_DOWN_MASK | KeyEvent.ALT_DOWN_MASK;
	static DesktopMain desk;

	/** Fires the named action, or the root pane's for the key {code, modifiers}, as menus do. */
	static void act(final Object a) {
		// invokeLater, not invokeAndWait: the action may open a modal dialog, which would block
		// the caller until someone answered it.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JRootPane r = desk.getRootPane();
				Action x = a instanceof int[] ? r.getActionMap().get(r.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(
						KeyStroke.getKeyStroke(((int[]) a)[0], ((int[]) a)[1]))) : desk.getActionMap().get(a);
				// A disabled action is skipped without error, as a menu would skip it.
				if (x.isEnabled()) {
					x.actionPerformed(null);
				}
			}
		});
	}

	/**
	 * A sorted set of class:title, so comparisons do not depend on frame order; frames with equal
	 * class and title count once.
	 */
	static String frames() {
		TreeSet<String> s = new TreeSet<String>();
		for (JInternalFrame f : desk.getSheetManager().getAllFrames()) {
			s.add(f.getClass().getSimpleName() + ":" + f.getTitle());
		}
		return s.toString();
	}

	/**
	 * For an Object[] message only the first element is used; for a component message, the editor
	 * pane's page URL plus its HTML text is returned, so callers can match either.
	 */
	static String text(JOptionPane p) {
		Object m = p.getMessage();
		m = m instanceof Object[] ? ((Object[]) m)[0] : m;
		if (m instanceof Container) {
			JEditorPane e = TestSupport.find(JEditorPane.class, (Container) m);
			m = e.getPage() + e.getText();
		}
		return "" + m;
	}

	static JOptionPane pane(final String part) throws Exception {
		return TestSupport.waitFor(20000, new Callable<JOptionPane>() {
			public JOptionPane call() {
				for (Window w : Window.getWindows()) {
					// Hidden windows are skipped, so a pane that has just closed is not matched.
					JOptionPane p = w.isShowing() ? TestSupport.find(JOptionPane.class, w) : null;
					if (p != null && text(p).contains(part)) {
						return p;
					}
				}
				return null;
			}
		});
	}

	static void answer(String part, final String button) throws Exception {
		final JOptionPane p = pane(part);
		TestSupport.edt(new Runnable() {
			public void run() {
				TestSupport.button(p, button).doClick();
			}
		});
	}

	static void newFolder() throws Exception {
		act("soMenuNewDrawer");
		// the taskbar adds its button in a later EDT task
		TestSupport.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				return frames().contains("VisualDrawer:new drawer") && TestSupport.button(desk.getRootPane(), "new drawer") != null;
			}
		});
	}

	@Test
	public void a_newFolderThenClearDesktop() throws Exception {
		desk = TestSupport.desktop(TestSupport.startClient(), "alice", "alice");
		newFolder();
		// Binder shortcut 101 adds a second kind of frame for the clear to remove.
		VisualBinderManager.createVisualBinder(DesktopMain.getBinderShortcut(101), true, true);
		String all = frames();
		act("soClearDesktop");
		answer("clear desktop?", "No");
		act("soClearDesktop");
		// Waiting for the second dialog proves the No answer was handled before the frames are
		// compared.
		pane("clear desktop?");
		assertEquals(all, frames());
		answer("clear desktop?", "Yes");
		Resources.waitEDT();
		// Clearing keeps only the mail box and the document library.
		assertEquals("[VisualMailBox:Mail Box, VisualTemplatesFolder:Document Library]", frames());
	}

	@Test
	public void b_contentsShowsTheHelpIndex() throws Exception {
		act("soContents");
		Resources.waitEDT();
		// A null root searches the showing windows for the help viewer's editor pane.
		assertEquals(TestSupport.HELP + "index.html", "" + TestSupport.find(JEditorPane.class, null).getPage());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void c_aboutShowsVersionTrialAndItsButtons() throws Exception {
		((Map<String, Object>) TestSupport.get(Server.class, "licenseInfo", TestSupport.server)).put("SerialNumber", "DD-Trial");
		act(new int[]{KeyEvent.VK_F1, KeyEvent.CTRL_DOWN_MASK});
		JOptionPane about = pane("Document Desk\u2122 version 1.0 Trial");
		TestSupport.press(about, "LICENSE");
		String lic = text(pane("Serial Number:</td><td>DD-Trial"));
		assertTrue(lic.contains("Maximum users:</td><td>5") && lic.contains("unit name</td><td>Unknown"));
		answer("Serial Number:", "OK");
		TestSupport.press(about, "TRADEMARKS");
		// text() includes the editor pane's page URL, so the trademarks pane is matched by its
		// page path.
		answer("help/about/trademarks/index.html", "OK");
		TestSupport.press(about, "MODULES");
		answer("kernel", "OK");
		// The About pane itself is closed last.
		answer("Trial", "OK");
	}

	@Test
	public void d_disconnectLogsOffAndLogsInAgain() throws Exception {
		act(new int[]{KeyEvent.VK_H, CA});
		assertTrue(TestSupport.loginDialog().getRootPane().getDefaultButton().isShowing()); // Enter is OK
		desk = TestSupport.desktop(TestSupport.loginDialog(), "bob", "bob");
		// The server no longer has alice logged in after the disconnect.
		assertEquals("alice is not logged in", TestSupport.server.command("message alice x"));
		newFolder();
		assertEquals("", DesktopMain.getWaitLabel().getText());
	}

	@Test
	public void e_exitAsksThenLogsOffAndExits0() throws Exception {
		// Posting WINDOW_CLOSING has the same effect as the window's close box.
		desk.getToolkit().getSystemEventQueue().postEvent(new WindowEvent(desk, WindowEvent.WINDOW_CLOSING));
		answer("This will end the session", "No");
		Resources.waitEDT();
		assertTrue(DesktopMain.desktopReady());
		// After shutdown, logoff warns that it may not complete, which the Yes below must answer.
		TestSupport.server.command("shutdown");
		answer("The server is shutting down.", "OK");
		act(new int[]{KeyEvent.VK_X, CA});
		answer("This will end the session", "Yes");
		answer("Logging off may not be performed properly", "OK");
		Resources.waitEDT();
		// ExitTrap holds the client's System.exit code in place of ending the JVM.
		assertEquals(Integer.valueOf(0), TestSupport.trap.code);
	}
}
