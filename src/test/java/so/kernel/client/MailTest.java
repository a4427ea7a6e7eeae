/*
 * Drives mail between the in-process client, logged in as alice, and a server session for bob. The
 * tests run in name order and build on each other: a_ sets the shared desk and bob, b_ composes
 * and sends, c_ has bob push a mail while alice is on, and d_ checks the date column. The helpers
 * poll for windows and dismiss option panes, since the client shows them asynchronously.
 */
package so.kernel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import so.kernel.client.mail.VDMail;
import so.kernel.core.mail.InnerMail;
import so.kernel.server.RemoteSession;

/** Mail between alice (this client) and bob, who is driven through the server. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MailTest {

	/**
	 * Set in a_ and reused by every later test; NAME_ASCENDING keeps that order.
	 */
	static DesktopMain desk;
	static RemoteSession bob;

	/**
	 * Polls up to 15 s, because the mail window opens after an action or a push has been handled.
	 */
	static VDMail mailWindow() throws Exception {
		return TestSupport.waitFor(15000, new Callable<VDMail>() {
			public VDMail call() {
				return TestSupport.find(VDMail.class, desk);
			}
		});
	}

	static JTable box() {
		return TestSupport.find(JTable.class, desk.mailBox);
	}

	/**
	 * Returns the message of the showing option pane and presses its first button, so the next
	 * step does not find the same pane again.
	 */
	static String pane() throws Exception {
		String m = String.valueOf(TestSupport.optionPane().getMessage());
		TestSupport.press(TestSupport.optionPane(), null);
		return m;
	}

	@Test
	public void a_loginListsWaitingMailAndTellsHowMany() throws Exception {
		LoginDialog dlg = TestSupport.startClient();
		bob = TestSupport.server.login("bob", "bob".toCharArray(), null);
		// Sent before alice logs in, so it is waiting at login; d_ compares row 0's date cell with
		// the short format of this same Date(0).
		bob.sendMail(new InnerMail("bob", "alice", "Hi", "waiting", new Date(0)));
		desk = TestSupport.desktop(dlg, "alice", "alice");
		assertEquals("You have 1 message(s) in your mail box", pane());
		assertEquals("bob", box().getValueAt(0, 0));
		assertEquals("Hi", box().getValueAt(0, 1));
	}

	@Test
	public void b_composeRefusesEmptyAndUnknownThenSends() throws Exception {
		TestSupport.edt(new Runnable() {
			public void run() {
				desk.getActionMap().get("soMenuNewMail").actionPerformed(null);
			}
		});
		final VDMail w = mailWindow();
		JTextField to = TestSupport.find(JTextField.class, w);
		TestSupport.type(TestSupport.find(JTextArea.class, w), "text");
		TestSupport.press(w, "Send");
		assertEquals("Enter the recipient", pane());
		TestSupport.type(to, "nobody");
		TestSupport.press(w, "Send");
		assertEquals("Unknown recipient: nobody", pane());
		// After both refusals the window is still open and nothing has reached bob.
		assertTrue(w.isShowing() && bob.getMail().isEmpty());
		TestSupport.type(to, "bob");
		TestSupport.press(w, "Send");
		// The send is only taken as done once the compose window has closed.
		TestSupport.waitFor(15000, new Callable<Boolean>() {
			public Boolean call() {
				return !w.isShowing();
			}
		});
		List<InnerMail> got = bob.getMail();
		assertEquals(1, got.size());
		assertEquals("alice", got.get(0).getFrom());
		assertEquals("text", got.get(0).getText());
	}

	@Test
	public void c_pushedMailIsListedAndOpenedOnce() throws Exception {
		// A second desktop build must not add a second listener.
		VisualMailBox.initListeners();
		bob.sendMail(new InnerMail("bob", "alice", "Now", "at once", new Date()));
		final VDMail w = mailWindow();
		// A one-element array lets the Runnable hand back the row count, which is read on the EDT.
		final int[] rows = new int[1];
		TestSupport.edt(new Runnable() {
			public void run() {
				rows[0] = box().getRowCount();
			}
		});
		assertEquals("Now", w.getTitle());
		assertEquals("at once", TestSupport.find(JTextArea.class, w).getText());
		// Two rows: the waiting mail from a_ plus this push; the mail alice sent in b_ went to
		// bob's box, not hers.
		assertEquals(2, rows[0]);
	}

	@Test
	public void d_datesUseTheShortFormatOfTheLocaleAtLoad() throws Exception {
		assertEquals(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, DesktopMain.defaultLocale)
				.format(new Date(0)), box().getValueAt(0, 2));
	}
}
