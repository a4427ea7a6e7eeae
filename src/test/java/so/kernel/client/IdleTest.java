package so.kernel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Robot;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.Timer;
import java.util.concurrent.Callable;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import so.kernel.client.screensaver.ScreenSaverCurtain;

/** The screen saver and the logoff after inactivity, on one session and then a second. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class IdleTest {

	static DesktopMain desk;

	/** Moves the last activity that many minutes into the past. */
	static void idle(int minutes) {
		DesktopMain.userActivityIndicator = System.currentTimeMillis() - minutes * 60000L - 1000;
	}

	/** Up: shown and focused, so it takes input. */
	static Callable<Boolean> curtain(final boolean up) {
		return new Callable<Boolean>() {
			public Boolean call() {
				Window w = TestSupport.window(ScreenSaverCurtain.class);
				return up ? w != null && w.isFocused() : w == null;
			}
		};
	}

	/** True once the last activity is recent. */
	static Callable<Boolean> active() {
		return new Callable<Boolean>() {
			public Boolean call() {
				return System.currentTimeMillis() - DesktopMain.getLastUserActivityMills() < 10000;
			}
		};
	}

	/** The curtain gone and its input counted as activity. */
	static void ended(Robot robot) throws Exception {
		TestSupport.waitFor(10000, curtain(false));
		TestSupport.waitFor(10000, active());
		robot.waitForIdle();
	}

	static JOptionPane answer(String text, String button) throws Exception {
		final JOptionPane pane = TestSupport.optionPane();
		if (text != null) {
			TestSupport.type(TestSupport.find(JPasswordField.class, pane), text);
		}
		TestSupport.press(pane, button);
		TestSupport.waitFor(10000, new Callable<Boolean>() {
			public Boolean call() {
				return !pane.isShowing();
			}
		});
		return pane;
	}

	@Test
	public void a_screenSaverCoversTheIdleDesktopUntilInput() throws Exception {
		desk = TestSupport.desktop(TestSupport.startClient(), "alice", "alice");
		final Robot robot = new Robot();
		robot.setAutoDelay(150);

		// A key with a modifier is no activity; a plain one is, wherever it goes.
		idle(2);
		robot.keyPress(KeyEvent.VK_SHIFT);
		robot.keyRelease(KeyEvent.VK_SHIFT);
		robot.waitForIdle();
		assertTrue(!active().call());
		robot.keyPress(KeyEvent.VK_B);
		robot.keyRelease(KeyEvent.VK_B);
		TestSupport.waitFor(10000, active());
		DesktopMain.screenSaverTimeout = 1;

		// No curtain while a modal dialog is open; it comes once the dialog is closed.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(desk, "busy");
			}
		});
		JOptionPane busy = TestSupport.optionPane();
		idle(2);
		Thread.sleep(2500);
		assertTrue(curtain(false).call());
		TestSupport.press(busy, null);
		TestSupport.waitFor(10000, curtain(true));

		// A mouse move ends it; to and fro, as Swing may merge moves.
		TestSupport.waitFor(10000, new Callable<Boolean>() {
			int x;

			public Boolean call() throws Exception {
				robot.mouseMove(300 + (x ^= 100), 300);
				return curtain(false).call();
			}
		});
		ended(robot);

		// With the password a key asks for it; a wrong one keeps the curtain, the user's own ends it.
		DesktopMain.isScreenSaverPassword = true;
		idle(2);
		TestSupport.waitFor(10000, curtain(true));
		robot.keyPress(KeyEvent.VK_A);
		robot.keyRelease(KeyEvent.VK_A);
		answer("wrong", "OK");
		assertEquals("Incorrect password", answer(null, null).getMessage());
		TestSupport.waitFor(10000, curtain(true));
		robot.keyPress(KeyEvent.VK_A);
		robot.keyRelease(KeyEvent.VK_A);
		answer("alice", "OK");
		ended(robot);
		DesktopMain.isScreenSaverPassword = false;
	}

	@Test
	public void b_logoffPromptNoGoesOnYesLogsOff() throws Exception {
		idle(6);
		JOptionPane pane = answer(null, "No");
		assertEquals("This session will be terminated after 1 minute(s), please confirm", pane.getMessage());
		// The curtain came at the same check; a key still ends it.
		TestSupport.waitFor(10000, curtain(true));
		Robot robot = new Robot();
		robot.keyPress(KeyEvent.VK_B);
		robot.keyRelease(KeyEvent.VK_B);
		ended(robot);
		assertNull(TestSupport.trap.code);

		idle(6);
		answer(null, "Yes");
		loggedOffWith0();
	}

	@Test
	public void c_countdownLogsOffWithoutAnswer() throws Exception {
		// A second session, as File > Disconnect starts it.
		new Thread() {
			public void run() {
				DesktopMain.reInit();
			}
		}.start();
		TestSupport.desktop(TestSupport.loginDialog(), "alice", "alice");
		TestSupport.trap.code = null;
		Timer timer = new Timer();
		LogoffCountdownTask task = new LogoffCountdownTask(null, timer);
		task.seconds = 2;
		timer.scheduleAtFixedRate(task, 0, 1000);
		loggedOffWith0();
	}

	static void loggedOffWith0() throws Exception {
		TestSupport.waitFor(30000, new Callable<Boolean>() {
			public Boolean call() {
				return TestSupport.trap.code != null;
			}
		});
		assertEquals(0, TestSupport.trap.code.intValue());
		assertEquals("alice is not logged in", TestSupport.server.command("message alice hi"));
	}
}
