/*
 * Checks that the desktop is saved at logoff and restored at the next login, with tests in name
 * order sharing desk and zombie. a_ builds a desktop for alice, captures a transaction in zombie,
 * changes toolbar and mailbox, disconnects, and confirms the server holds a non-empty record. b_
 * logs in bob, who has no record, and then alice again to see her layout return. c_ shows that a
 * restored transaction is refused until ClientTransactionManager checks it. d_ writes older stream
 * versions by hand and feeds them to loadDesktop.
 */
package so.kernel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JToolBar;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import so.kernel.client.taskbar.InternalFrameToolbar;
import so.kernel.core.DataSet;
import so.kernel.core.Transaction;
import so.kernel.core.TransactionEvent;
import so.kernel.core.persistence.DesktopInputStream;
import so.kernel.core.persistence.DesktopOutputStream;
import so.kernel.server.RemoteSession;

/** The desktop is saved at logoff and restored at the next login. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PersistTest {

	/**
	 * relog replaces desk; zombie holds the bytes a_ writes and c_ reads back.
	 */
	static DesktopMain desk;
	static byte[] zombie;

	static void action(final String key) throws Exception {
		TestSupport.edt(new Runnable() {
			public void run() {
				desk.getActionMap().get(key).actionPerformed(null);
			}
		});
	}

	/**
	 * Clicks every item with that text in every menu; null entries such as separators are skipped.
	 */
	static void menu(final String text) throws Exception {
		TestSupport.edt(new Runnable() {
			public void run() {
				for (int i = 0; i < desk.getJMenuBar().getMenuCount(); i++) {
					JMenu m = desk.getJMenuBar().getMenu(i);
					for (int j = 0; m != null && j < m.getItemCount(); j++) {
						if (m.getItem(j) != null && text.equals(m.getItem(j).getText())) {
							m.getItem(j).doClick();
						}
					}
				}
			}
		});
	}

	/**
	 * Also updates desk, so later helpers act on the new desktop.
	 */
	static DesktopMain relog(String user) throws Exception {
		action("soDisconnect");
		return desk = TestSupport.desktop(TestSupport.loginDialog(), user, user);
	}

	static List<JInternalFrame> frames(Class<?> type) {
		List<JInternalFrame> l = new ArrayList<JInternalFrame>();
		for (JInternalFrame f : DesktopMain.getAllInternalFrame()) {
			// Binders count only when titled "Invoices"; frames of any other type count whatever
			// their title.
			if (type.isInstance(f) && (type != VisualBinder.class || f.getTitle().equals("Invoices"))) {
				l.add(f);
			}
		}
		return l;
	}

	static byte[] write(Object o) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		new DesktopOutputStream(b).writeObject(o);
		return b.toByteArray();
	}

	static Object read(byte[] b) throws Exception {
		return new DesktopInputStream(new ByteArrayInputStream(b)).readObject();
	}

	/**
	 * Fires a START event and returns the exception the listeners left on it, which is null when
	 * the start was accepted.
	 */
	static Throwable start(Transaction t, VisualBinder vb) {
		TransactionEvent ev = new TransactionEvent(t, TransactionEvent.START, vb.binder, new DataSet(), "open", null, null);
		t.fireTransactionEvent(ev);
		return ev.getException();
	}

	/**
	 * Tells whether the save manager thread is alive, found by its thread name.
	 */
	static boolean saverRuns() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("DesktopSaveManager")) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void a_logoffSavesTheDesktop() throws Exception {
		desk = TestSupport.desktop(TestSupport.startClient(), "alice", "alice");
		VisualBinder vb = VisualBinderManager.createVisualBinder(DesktopMain.getBinderShortcut(101), true, true);
		VisualTemplatesFolder.createDocLibrary();
		// Serialized straight away and never checked afterwards, so c_ can show it is rejected.
		zombie = write(ClientTransactionManager.createTransaction("x", 102, "open", new DataSet(), null));
		vb.setIcon(true);
		// Toggles the toolbar and the mailbox off; b_ expects exactly this to come back for alice.
		menu("Toolbar");
		menu("Mailbox");
		// The saver runs while the user is logged in and must stop once the disconnect finishes.
		assertTrue(saverRuns());
		action("soDisconnect");
		assertTrue(TestSupport.waitFor(5000, new Callable<Boolean>() {
			public Boolean call() {
				return !saverRuns();
			}
		}));
		// A separate server session reads alice's stored record to prove the save reached the
		// server.
		RemoteSession s = TestSupport.server.login("alice", "alice".toCharArray(), null);
		assertTrue(s.loadDesktopRecord().getData().length > 0);
		s.logoff();
	}

	@Test
	public void b_loginRestoresTheDesktop() throws Exception {
		desk = TestSupport.desktop(TestSupport.loginDialog(), "bob", "bob");
		// A user without a record gets the defaults.
		assertTrue(desk.isSelected("soToolbar") && desk.mailBox.isVisible());
		assertEquals(0, frames(VisualBinder.class).size());
		relog("alice");
		// alice's restored state is the reverse of the defaults bob just got, and includes the
		// document library.
		assertTrue(!desk.isSelected("soToolbar") && !desk.mailBox.isVisible() && desk.isSelected("soDocumentLibrary"));
		assertEquals(1, frames(VisualTemplatesFolder.class).size());
		final JInternalFrame vb = frames(VisualBinder.class).get(0);
		// The restored binder becomes an icon only after the load, so this polls for it.
		assertTrue(TestSupport.waitFor(5000, new Callable<Boolean>() {
			public Boolean call() {
				return vb.isIcon();
			}
		}));
	}

	@Test
	public void c_restoredTransactionWaitsForItsCheck() throws Exception {
		VisualBinder vb = (VisualBinder) frames(VisualBinder.class).get(0);
		Transaction t = (Transaction) TestSupport.get(VisualBinder.class, "transaction", vb);
		assertEquals(null, start(t, vb));
		// A round trip through the desktop streams gives a transaction that START refuses until it
		// is checked.
		t = (Transaction) read(write(t));
		assertEquals("The transaction has been canceled.", start(t, vb).getMessage());
		assertTrue(ClientTransactionManager.checkTransaction(t, null));
		assertEquals(null, start(t, vb));
		// Nobody re-checked this one before zapZombieTransactions.
		assertTrue(!ClientTransactionManager.checkTransaction((Transaction) read(zombie), null));
	}

	/** Stream versions 0 to 2 of DesktopMain.loadDesktop, each read to its end. */
	@Test
	public void d_olderStreamsLoad() throws Exception {
		JToolBar taskbar = TestSupport.find(InternalFrameToolbar.class, desk);
		Field tb = DesktopMain.class.getDeclaredField("toolbar");
		tb.setAccessible(true);
		// Entry i pairs with vs[i]: 0 is version 2 with the taskbar's own class, 1 is version 2
		// with another class, 2 is version 1, 3 is version 0, and 4 is version 2 after the toolbar
		// field is replaced.
		String[] names = {InternalFrameToolbar.class.getName(), "other.Taskbar", "", "", InternalFrameToolbar.class.getName()};
		int[] vs = {2, 2, 1, 0, 2};
		for (int i = 0; i < vs.length; i++) {
			int v = vs[i];
			if (i == 4) {
				tb.set(desk, new JToolBar()); // toolbar data without a KToolBar
			}
			// Reset to horizontal each time, so a vertical result can only come from the loaded
			// data.
			taskbar.setOrientation(JToolBar.HORIZONTAL);
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DesktopOutputStream o = new DesktopOutputStream(b);
			// Hand-written layout: version, then x, y, width and height, where height 400+i
			// identifies which stream was applied; version 0 omits the second boolean.
			o.beginBlock();
			o.writeInt(v);
			o.writeInt(10);
			o.writeInt(20);
			o.writeInt(600);
			o.writeInt(400 + i);
			o.writeBoolean(true);
			if (v > 0) {
				o.writeBoolean(true);
			}
			o.writeBoolean(true);
			new KToolBar().saveDesktop(o);
			o.writeBoolean(true);
			o.writeObject(new ArrayList<Object>());
			o.writeObject(null);
			// The screen saver timeout is written as i and checked below.
			o.writeInt(i);
			o.writeBoolean(true);
			DesktopProperties.saveDesktop(o);
			// Version 2 wraps the taskbar data in a block that starts with its class name.
			if (v == 2) {
				o.writeBoolean(true);
				o.beginBlock();
				o.writeUTF(names[i]);
			}
			// This vertical KToolBar is the taskbar data being restored.
			KToolBar k = new KToolBar();
			k.setOrientation(JToolBar.VERTICAL);
			k.saveDesktop(o);
			if (v == 2) {
				o.endBlock();
			}
			o.endBlock();
			desk.loadDesktop(new DesktopInputStream(new ByteArrayInputStream(b.toByteArray())));
			final int height = 400 + i;
			// The window system may report an earlier size of the shown frame before this one.
			TestSupport.waitFor(10000, new Callable<Boolean>() {
				public Boolean call() {
					return desk.getHeight() == height;
				}
			});
			assertEquals(i + "", i, DesktopMain.screenSaverTimeout);
			// The taskbar turns vertical in every case except i=1, where the stored class name
			// differs from the taskbar's class.
			assertEquals(i + "", i == 1 ? JToolBar.HORIZONTAL : JToolBar.VERTICAL, taskbar.getOrientation());
		}
		// A visible toolbar that is not a KToolBar still saves a stream that loads back.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		desk.saveDesktop(new DesktopOutputStream(b));
		DesktopMain.screenSaverTimeout = 9;
		desk.loadDesktop(new DesktopInputStream(new ByteArrayInputStream(b.toByteArray())));
		// 4 is the timeout from the last stream in the loop; reloading the saved stream overwrites
		// the 9.
		assertEquals(4, DesktopMain.screenSaverTimeout);
	}
}
