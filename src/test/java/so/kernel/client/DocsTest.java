/*
 * Drives the client's document handling: it opens a document from the library tree, runs the
 * Finder dialog, fires transaction events straight at ClientTransactionManager's transactions, and
 * covers its error, shutdown and logoff paths. The tests run in name order and rely on it: a_
 * starts the client and logs in for all later tests, and e_ shuts the server down. The class is
 * its own ErrorMessenger, so each error the manager reports to rec lands in got. Tests clear got
 * just before the step whose messages they compare.
 */
package so.kernel.client;

import static org.junit.Assert.*;
import static so.kernel.client.ClientTransactionManager.*;
import static so.kernel.client.TestSupport.*;
import static so.kernel.core.TransactionEvent.*;

import java.awt.event.KeyEvent;
import java.io.*;
import java.lang.reflect.Field;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.logging.*;

import javax.swing.*;

import org.junit.*;
import org.junit.runners.MethodSorters;

import so.kernel.core.*;
import so.kernel.core.events.*;
import so.kernel.core.events.special.*;
import so.kernel.core.exceptions.ServerTemporaryOutException;
import so.kernel.core.notary.Signatures;
import so.kernel.core.persistence.*;
import so.kernel.core.search.SearchCriteria;

/** Documents, the Finder and ClientTransactionManager against the server stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DocsTest implements ErrorMessenger {

	/**
	 * Every object handed to handleErrorObject, in arrival order; it is shared by all tests.
	 */
	static final List<Object> got = new ArrayList<Object>();
	/**
	 * The one messenger passed to calls and returned by getErrorMessenger, so both routes record
	 * into got.
	 */
	static final DocsTest rec = new DocsTest();
	// Held: listeners and loggers are kept weakly.
	static ClientTransactionListener closed;
	/**
	 * e_ filters this logger to capture the level of each record it logs.
	 */
	static Logger log = Logger.getLogger(ClientTransactionManager.class.getName() + "$TransactionHandler");
	/**
	 * The document named by every fired event; d_ adds a kernel listener to it.
	 */
	static Document doc = new Document();

	// doc's visual binder class: MIDDLE asks it when the transaction has no messenger.
	public static ErrorMessenger getErrorMessenger() {
		return rec;
	}

	public void addParent(ErrorMessenger p) {
	}

	public void handleErrorObject(Object e) {
		got.add(e);
	}

	/**
	 * Wraps a value as a DataSet's content; it serves for keys, event parameters and commit data.
	 */
	static DataSet ds(Object o) {
		DataSet d = new DataSet();
		d.tryToSetContent(o);
		return d;
	}

	/**
	 * Creates an "edit" transaction on Invoice binder 101 for the given key; once d_ swaps the
	 * connection, this comes back null.
	 */
	static Transaction tran(String key, ErrorMessenger m) {
		return createTransaction("Invoice", 101, "edit", ds(key), m);
	}

	/**
	 * The ServerEvent's ID is the middle argument, which MIDDLE checks at 460–462; the same event
	 * is returned so its result, exception and resultEvent can be read right after firing.
	 */
	static TransactionEvent fire(Transaction t, int type, Object param, int middle) {
		TransactionEvent e = new TransactionEvent(t, type, doc, ds(param), "edit", new ServerEvent(middle, null, null), null);
		t.fireTransactionEvent(e);
		return e;
	}

	/**
	 * resultEvent is private, so it is read by reflection.
	 */
	static ServerEvent result(TransactionEvent e) throws Exception {
		return (ServerEvent) get(TransactionEvent.class, "resultEvent", e);
	}

	/**
	 * Polls for up to 30 s until an internal frame titled "Invoices" is open and returns it as a
	 * VisualBinder.
	 */
	static VisualBinder frame() throws Exception {
		return waitFor(30000, new Callable<VisualBinder>() {
			public VisualBinder call() {
				for (JInternalFrame f : DesktopMain.getAllInternalFrame()) {
					if ("Invoices".equals(f.getTitle())) {
						return (VisualBinder) f;
					}
				}
				return null;
			}
		});
	}

	@Test
	public void a_libraryOpensCloseCancels() throws Exception {
		desktop(startClient(), "bob", "bob");
		final List<Transaction> ended = new ArrayList<Transaction>();
		addClientTransactionListener(closed = new ClientTransactionListener() {
			public void transactionCanceled(ClientTransactionEvent e) {
				ended.add((Transaction) e.getSource());
			}
		});
		final JTree tree = find(JTree.class, DesktopMain.instance.documentLibrary);
		edt(new Runnable() {
			public void run() {
				// Row 2 is the tree's third visible row, counted from zero.
				tree.setSelectionRow(2);
				tree.dispatchEvent(new KeyEvent(tree, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
			}
		});
		final VisualBinder vb = frame();
		// A newly opened document starts with an empty data map.
		assertEquals(0, ((Map<?, ?>) vb.binder.getData().getContent()).size());
		edt(new Runnable() {
			public void run() {
				vb.doDefaultCloseAction();
			}
		});
		// CANCEL ended it at the server.
		assertFalse(checkTransaction(ended.get(0), rec));
	}

	/**
	 * Types the text, presses Find, dismisses the message that comes up and returns that message.
	 */
	static Object says(JDialog f, String text) throws Exception {
		type(find(JTextField.class, f), text);
		press(f, "Find");
		JOptionPane p = optionPane();
		press(p, null);
		return p.getMessage();
	}

	@Test
	public void b_finderOpensAMatch() throws Exception {
		// Run later on the EDT so the test thread stays free to drive the dialog once it shows.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				DesktopMain.instance.getActionMap().get("soFinder").actionPerformed(null);
			}
		});
		final JDialog f = waitFor(15000, new Callable<JDialog>() {
			public JDialog call() {
				return (JDialog) window(VisualBinderManager.Finder.class);
			}
		});
		find(JComboBox.class, f).setSelectedItem(DesktopMain.getBinderShortcut(101));
		// A blank search is refused before any lookup.
		assertEquals("Enter the text to find", says(f, " "));
		assertEquals("No document matches", says(f, "zzz"));
		type(find(JTextField.class, f), "Green");
		press(f, "Find");
		final JList<?> list = find(JList.class, f);
		// The result list fills in the background; setSelectedIndex does nothing on an empty list,
		// so this polls until index 0 sticks.
		waitFor(15000, new Callable<Boolean>() {
			public Boolean call() {
				list.setSelectedIndex(0);
				return list.getSelectedIndex() == 0;
			}
		});
		press(f, "Open");
		assertEquals("Green Valley Farms", ((Map<?, ?>) frame().binder.getData().getContent()).get("Customer"));
	}

	@Test
	public void c_transactionEventsReachTheServer() throws Exception {
		// The fifth argument is the binder class, here DocsTest.
		doc.setParentShortcut(new BinderShortcut("", "", "", "", DocsTest.class.getName(), null, null, null));
		Transaction t = tran("1002", null);
		// START returns document 1002's data map, which is edited and committed at 464–465.
		Map<String, Object> m = (Map<String, Object>) fire(t, START, null, 0).getResult().getContent();
		// CHECK_ACCESS answers one boolean per right asked: rights 1 and 3 give true and false.
		assertArrayEquals(new boolean[]{true, false}, (boolean[]) fire(t, CHECK_ACCESS, new int[]{1, 3}, 0).getResult().getContent());
		assertEquals(11, result(fire(t, MIDDLE, null, 11)).getID());
		got.clear();
		// With no messenger on the transaction, the blocked event's message goes to rec through
		// getErrorMessenger.
		assertNull(result(fire(t, MIDDLE, null, 21)));
		assertEquals("[Security manager detected and blocking an outcast event! 21]", got.toString());
		m.put("Customer", "Teal Ltd");
		fire(t, COMMIT, m, 0);
		// find returns a map from key to data, so the committed "Teal Ltd" record matches the
		// search "Teal".
		assertEquals("{1002=" + m + "}", find("Invoice", 101, new SearchCriteria("Teal"), rec).toString());
		assertEquals("[1002]", ((Map<?, ?>) performAttachedFinder("Invoice",
				new LinkedFieldKeyInfo("Invoice", "Currency"), new SearchCriteria("EUR"), rec)).keySet().toString());

		// A restored wrapper waits for checkTransaction.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new DesktopOutputStream(bytes).writeObject(tran("1001", rec));
		t = (Transaction) new DesktopInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		// The restored copy refuses START with an exception.
		assertNotNull(fire(t, START, null, 0).getException());
		assertTrue(checkTransaction(t, rec));
		// Once checkTransaction has taken the copy, ROLLBACK gets a result, and afterwards the
		// transaction no longer checks.
		assertNotNull(result(fire(t, ROLLBACK, null, 0)));
		assertFalse(checkTransaction(t, rec));
	}

	@Test
	public void d_errorPaths() throws Exception {
		// A failed COMMIT: the binder first, then the thread's messenger if not consumed.
		Transaction t = tran("1001", null);
		// CANCEL ends the transaction, so both COMMITs below fail.
		fire(t, CANCEL, null, 0);
		// An array, so the anonymous listener sees the flag flipped at 496.
		final boolean[] consume = {true};
		doc.addKernelListener(new KernelListener() {
			public void handleEvent(KernelEvent e) {
				if (consume[0] && e instanceof ClientTransactionErrorEvent) {
					e.consume();
				}
			}
		});
		setParentMessengerInThreadScope(rec);
		got.clear();
		assertNotNull(fire(t, COMMIT, null, 0).getException());
		consume[0] = false;
		fire(t, COMMIT, null, 0);
		// The consumed failure adds nothing and the unconsumed one adds one message: 0 + 1 = 1.
		assertEquals(1, got.size());

		// The static connection is swapped by reflection; the real one is kept and put back at 518
		// for e_.
		Field f = ClientTransactionManager.class.getDeclaredField("connection");
		f.setAccessible(true);
		Object real = f.get(null);
		f.set(null, new ConnectionToServerImpl("") {
			public Transaction createTransaction(Object b, int id, String op, DataSet k) {
				return null;
			}
			public Object find(Object b, int id, SearchCriteria c) throws ServerTemporaryOutException {
				throw new ServerTemporaryOutException("out");
			}
			// ID 1 comes back only when the document's own signatures are passed, so the 1
			// asserted at 515 shows the commit sent them.
			public ServerEvent commitTransaction(Transaction t, DataSet d, String o, Signatures s, Object w) {
				return new ServerEvent(s == doc.getSignatures() ? 1 : 0, null, null);
			}
		});
		got.clear();
		assertEquals(1, result(fire(t, COMMIT, null, 0)).getID());
		assertNull(tran("1001", rec));
		assertNull(find("Invoice", 101, null, rec));
		f.set(null, real);
		// Of the three calls at 515–517, only one message reaches got.
		assertEquals("[The server returned incorrect result! Please file a bug at the your admin!]", got.toString());
	}

	@Test
	public void e_shutdownWarnsLogoffDisconnects() throws Exception {
		Transaction t = tran("1001", rec);
		final List<Level> levels = new ArrayList<Level>();
		// Records each record's level; add returns true, so every record still passes the filter.
		log.setFilter(new Filter() {
			public boolean isLoggable(LogRecord r) {
				return levels.add(r.getLevel());
			}
		});
		server.command("shutdown");
		fire(t, ROLLBACK, null, 0);
		// After the server's shutdown command, the ROLLBACK logs a single warning.
		assertEquals("[WARNING]", levels.toString());
		try {
			// Logoff may throw while the server is shutting down; the test goes on either way.
			DesktopMain.connection.logoff();
		} catch (Exception shuttingDown) {
		}
		got.clear();
		assertFalse(checkTransaction(t, rec));
		assertEquals("[There are no connection to the server now!]", got.toString());
	}
}
