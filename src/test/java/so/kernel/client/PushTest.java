/*
 * Exercises server pushes to a single session for alice, each one triggered by a server command
 * line and handled in name order. got collects what the test listeners receive on client threads,
 * and until polls it for up to 20 s. The pushes cover a message box, a dropped reference table,
 * reapplied resources, reply callbacks, queries that open documents, wildcard sends, and the
 * trusted-anchor lookup. The sequence ends with a shutdown and the user's removal, after which the
 * client exits with code 13.
 */
package so.kernel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.AccessibleObject;
import java.nio.file.Files;
import java.security.cert.TrustAnchor;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import so.i18n.MultiLinguisticListener;
import so.kernel.client.cache.ResourceCache;
import so.kernel.core.Binder;
import so.kernel.core.Document;
import so.kernel.core.KernelEvent;
import so.kernel.core.KernelListener;
import so.kernel.core.events.BrokerEvent;
import so.kernel.server.Server;
import so.rmi.transport.Handler;
import so.util.DebugOutput;

/** The server's pushes to one session, which the removal ends. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PushTest {

	/**
	 * Listeners add to this from client threads while the test thread reads it, hence a
	 * copy-on-write list.
	 */
	static final List<Object> got = new CopyOnWriteArrayList<Object>();

	static void cmd(String line) {
		TestSupport.server.command(line);
	}

	static void until(Callable<Boolean> c) throws Exception {
		TestSupport.waitFor(20000, c);
	}

	/**
	 * Waits for at least n entries, so an extra late entry would only show up in the assertions.
	 */
	static void until(final int n) throws Exception {
		until(new Callable<Boolean>() {
			public Boolean call() {
				return got.size() >= n;
			}
		});
	}

	/**
	 * Polls until the Currency table's presence in the client matches loaded.
	 */
	static void table(final boolean loaded) throws Exception {
		until(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return loaded == (TestSupport.table("Currency") != null);
			}
		});
	}

	/**
	 * Waits for a pane whose message equals text exactly, then presses its first button.
	 */
	static void answer(final String text) throws Exception {
		TestSupport.press(TestSupport.waitFor(20000, new Callable<JOptionPane>() {
			public JOptionPane call() {
				JOptionPane p = TestSupport.find(JOptionPane.class, null);
				return p != null && text.equals(p.getMessage()) ? p : null;
			}
		}), null);
	}

	/**
	 * Returns the same object made accessible, so the call can be chained.
	 */
	static <T extends AccessibleObject> T open(T o) {
		o.setAccessible(true);
		return o;
	}

	@Test
	public void a_message() throws Exception {
		TestSupport.desktop(TestSupport.startClient(), "alice", "alice");
		cmd("message alice Meeting at noon");
		answer("Meeting at noon");
	}

	@Test
	public void b_reftableDroppedAndResourcesReapplied() throws Exception {
		// Waits for the table to load after login before dropping it.
		table(true);
		cmd("reftable Currency");
		table(false);

		// The probe entry shows that the resources push clears the cache.
		ResourceCache.getInstance().put("probe", "x");
		Resources.addMultiLinguisticListener(new MultiLinguisticListener() {
			public void languageChanged(Locale l) {
				got.add(l);
			}
		});
		cmd("resources");
		until(1);
		assertEquals(DesktopMain.currentLocale(), got.get(0));
		assertNull(ResourceCache.getInstance().get("probe"));
	}

	@Test
	public void c_replyReachesTheRegisteredBinderOnce() throws Exception {
		// Clears entries left over from b_.
		got.clear();
		Binder b = new Binder();
		b.addKernelListener(new KernelListener() {
			public void handleEvent(KernelEvent e) {
				got.add(e.getID() + ":" + ((BrokerEvent) e.getSource()).getEventId());
			}
		});
		// One binder registered for the two ids 7 and 8.
		DesktopMain.regCallbackListener(b, 7L);
		DesktopMain.regCallbackListener(b, 8L);
		// Reply 7 is sent twice, but the expected list holds only one 7, so the registration is
		// used once.
		cmd("reply alice 7");
		cmd("reply alice 7");
		cmd("reply alice 8");
		until(2);
		assertEquals("[99:7, 99:8]", got.toString());
	}

	static Document doc(String title) {
		for (JInternalFrame f : DesktopMain.getAllInternalFrame()) {
			if (f instanceof VisualBinder && f.getTitle().equals(title)) {
				return (Document) ((VisualBinder) f).binder;
			}
		}
		return null;
	}

	@Test
	public void d_queryOpensTheDocumentDisabledUnless66() throws Exception {
		// Employees comes from the 201 query with 66 and stays enabled; Invoices comes from the
		// 101 query with 5 and is disabled.
		cmd("query alice 201 E01 66");
		cmd("query alice 101 1001 5");
		// Callbacks come one after another: once the second is disabled, the first is done.
		until(new Callable<Boolean>() {
			public Boolean call() {
				return doc("Invoices") != null && !doc("Invoices").isEnabled();
			}
		});
		assertEquals("Blue Harbour Ltd", ((Map<?, ?>) doc("Invoices").getData().getContent()).get("Customer"));
		assertTrue(doc("Employees").isEnabled());
	}

	@Test
	public void e_sendReachesTheWildCardHandlerOnTheEdt() throws Exception {
		got.clear();
		DesktopMain.registerWildCard("news", new Handler() {
			public void handle(Object message) {
				// Records the message together with whether it was handled on the event dispatch
				// thread.
				got.add(message + ":" + SwingUtilities.isEventDispatchThread());
			}
		});
		cmd("send news Back at six");
		until(1);
		assertEquals("Back at six:true", got.get(0));
	}

	@Test
	public void f_trustedAnchorsAskedOnce() throws Exception {
		Set<TrustAnchor> anchors = DesktopMain.getTrustedAnchors();
		assertEquals(1, anchors.size());
		assertTrue(anchors.iterator().next().getTrustedCert().getSubjectX500Principal().getName().contains("CN=Document Desk"));
		((Set<?>) open(Server.class.getDeclaredField("trusted")).get(TestSupport.server)).clear();
		assertSame(anchors, DesktopMain.getTrustedAnchors());
		// With freeze cleared, the next call asks the server again and gets the now-empty set.
		open(DesktopMain.class.getDeclaredField("freeze")).set(null, false);
		assertEquals(Collections.emptySet(), DesktopMain.getTrustedAnchors());
	}

	@Test
	public void g_shutdownWarnsAndPreloadingLogsIt() throws Exception {
		cmd("shutdown");
		answer("The server is shutting down. Please save your work and log off.");
		File log = File.createTempFile("debug", ".log");
		// The -d option sends debug output to the temporary file read below.
		DebugOutput.addFromCommandLine(new String[]{"-d" + log});
		// Called by reflection after the shutdown, so the preload logs its warning instead of
		// loading.
		open(DesktopMain.class.getDeclaredMethod("preloadReferenceTables")).invoke(DesktopMain.instance);
		assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("WARNING: The SOClass Server is shutting down. Cannot preload"));
	}

	@Test
	public void h_removedUserIsToldThenLogoffWarnsAndExits13() throws Exception {
		cmd("notify alice delete");
		answer("You have just been removed by the administrator!!!");
		// Logoff after the removal shows this second warning.
		answer("The SOClass Server is shutting down. Logging off may not be performed properly.");
		until(new Callable<Boolean>() {
			public Boolean call() {
				return TestSupport.trap.code != null;
			}
		});
		assertEquals(13, TestSupport.trap.code.intValue());
	}
}
