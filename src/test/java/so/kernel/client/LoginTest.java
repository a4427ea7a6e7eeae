/*
 * Walks a fresh user from the login dialog to the working desktop and checks each part of the
 * start. The tests run in name order and share desk, which t1 logs in as omar. t2 checks the local
 * cache and the reference table loads, t3 checks the menus, the View toggles and the wait label,
 * and t4 and t5 re-run private DesktopMain load steps by reflection. t6 runs last because it
 * replaces the connection. Several checks poll with waitFor, because locale, tables and lists
 * arrive on other threads.
 */
package so.kernel.client;

import static org.junit.Assert.*;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.File;
import java.lang.reflect.*;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.prefs.Preferences;

import javax.swing.*;

import org.junit.*;
import org.junit.runners.MethodSorters;

import so.kernel.client.cache.LocalCache;
import so.kernel.client.taskbar.InternalFrameToolbar;
import so.kernel.core.*;
import so.kernel.core.cache.LocalCacheItem;
import so.kernel.core.format.SharedFormatDictionary;
import so.kernel.server.RemoteSession;
import so.swing.IconResourcer;
import so.util.nshaper.NumericalManager;

/** From the login dialog to the working desktop, as a new user gets it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest {

	/**
	 * The desktop from t1; call invokes private methods on it.
	 */
	static DesktopMain desk;

	@Test
	public void t1LoginDialogRefusesThenLeadsToTheDesktop() throws Exception {
		LoginDialog dlg = TestSupport.startClient();
		// the application's name and the loading progress
		assertTrue(TestSupport.texts(dlg).contains("Document Desk|") && TestSupport.find(JProgressBar.class, dlg).getValue() > 0);
		// an earlier session's transaction: stale at login, then zapped
		RemoteSession old = TestSupport.server.login("omar", "omar".toCharArray(), null);
		Transaction t = old.createTransaction(null, 101, "open", null);

		// A blank user name is refused before the password counts.
		TestSupport.login(dlg, "", "alice");
		JOptionPane pane = TestSupport.optionPane();
		assertEquals("Please enter your user name", pane.getMessage());
		TestSupport.press(pane, null);

		TestSupport.login(dlg, "omar", "wrong");
		pane = TestSupport.optionPane();
		assertEquals("Incorrect user name or password", pane.getMessage());
		TestSupport.press(pane, null);
		// The dialog stays open after a refusal, so the user can try again.
		assertTrue(dlg.isShowing());

		desk = TestSupport.desktop(dlg, "omar", "omar");
		assertEquals("Document Desk - omar", desk.getTitle());
		assertFalse(old.checkTransaction(t));

		// a taskbar button per frame; the library's folders
		assertTrue(TestSupport.button(DesktopMain.getWaitLabel().getRootPane(), "Document Library") != null);
		// Four binder shortcuts; binder 101 sits in the Sales folder.
		assertEquals(4, DesktopMain.getAllBinderShortcuts().size());
		assertEquals("Sales", DesktopMain.getPath(DesktopMain.getBinderShortcut(101)));

		// omar's preferences: Arabic, right to left, Nimbus, no photo
		TestSupport.waitFor(10000, new Callable<Boolean>() {
			public Boolean call() {
				return !desk.getComponentOrientation().isLeftToRight();
			}
		});
		String icon = IconResourcer.getIcon("{so.provider.usr.UserIcon}").getDescription();
		assertTrue(icon.endsWith("img/UserX.gif"));
		// One string covers language, look and feel, numeral type, and the login dialog's west
		// icon, which must be the same user icon as above.
		assertEquals("ar Nimbus ARABIC " + icon, desk.getLocale().getLanguage() + " " + UIManager.getLookAndFeel().getName() + " "
				+ TestSupport.get(NumericalManager.class, "profileNumericalType", NumericalManager.getInstance()) + " "
				+ ((ImageIcon) ((JLabel) ((BorderLayout) dlg.getContentPane().getLayout()).getLayoutComponent(BorderLayout.WEST)).getIcon()).getDescription());
	}

	@Test
	public void t2LoadSteps() throws Exception {
		// The class cache lives under user.home; both the server's own .db folder and the shared
		// .arefdb folder must exist.
		String cache = System.getProperty("user.home") + "/.SOClassCache/";
		assertTrue(new File(cache + LocalCache.getServerId() + "/.db/LNZI").isDirectory() && new File(cache + ".arefdb/LNZI").isDirectory());
		// The Currency table loads in the background, so the test polls until it is there.
		assertEquals("[USD, EUR, GBP]", "" + TestSupport.waitFor(10000, new Callable<Object>() {
			public Object call() throws Exception {
				return TestSupport.table("Currency");
			}
		}));
		// after the preload's own status message
		StatusLine.getInstance().pushMessage("Working");
	}

	@Test
	public void t3MenusToolBarAndWaitLabel() throws Exception {
		final StringBuilder sb = new StringBuilder();
		TestSupport.edt(new Runnable() {
			public void run() {
				// The first four menus; check box items are marked [x].
				for (int i = 0; i < 4; i++) {
					JMenu m = desk.getJMenuBar().getMenu(i);
					sb.append(m.getText()).append(':');
					for (Component c : m.getMenuComponents()) {
						if (c instanceof JMenuItem) {
							sb.append(((JMenuItem) c).getText()).append(c instanceof JCheckBoxMenuItem ? "[x]," : ",");
						}
					}
				}
				sb.append(DesktopMain.getWaitLabel().getText());
				// View items hide and show; a tool bar button shows, ticks and selects its hidden frame.
				JComponent[] bars = {desk.documentLibrary, desk.mailBox, TestSupport.find(KToolBar.class, desk),
						TestSupport.find(InternalFrameToolbar.class, desk)};
				JPopupMenu view = ((JMenu) TestSupport.button(desk.getJMenuBar(), "View")).getPopupMenu();
				String[] items = {"Document library", "Mailbox", "Toolbar", "Taskbar"};
				// Each View item is clicked twice, hiding and then showing its bar, so the four
				// bars give "01010101".
				for (int i = 0; i < 8; i++) {
					TestSupport.button(view, items[i / 2]).doClick();
					sb.append(bars[i / 2].isVisible() ? 1 : 0);
				}
				// Hidden through View, each frame comes back through its tool bar action; true
				// needs it visible, selected and ticked in View.
				for (int i = 0; i < 2; i++) {
					TestSupport.button(view, items[i]).doClick();
					desk.getActionMap().get(i == 0 ? "soDocumentLibraryTB" : "soMailBoxTB").actionPerformed(null);
					sb.append(bars[i].isVisible() && ((JInternalFrame) bars[i]).isSelected() && TestSupport.button(view, items[i]).isSelected());
				}
			}
		});
		assertEquals("File:New,Disconnect,Exit,View:Document library[x],Mailbox[x],Toolbar[x],Taskbar[x],Window:Clear Desktop,"
				+ "Help:Finder,Contents,About Document Desk,Working01010101truetrue", sb.toString());
	}

	/** With the hash the first login cached, the cached copy serves. */
	@Test
	public void t4FormatDictionaryCacheHitAndMiss() throws Exception {
		LocalCacheItem first = LocalCache.loadCacheItem("fmtdict");
		CommonFormatDictionary mine = new CommonFormatDictionary();
		mine.put("date", "d.M");
		// Two rounds: the stored hash matches first, so the cached "d.M" serves; the hash {0} does
		// not, so the server's "yyyy-MM-dd" is loaded.
		for (byte[] hash : new byte[][]{first.getHash(), {0}}) {
			LocalCache.saveCacheItem("fmtdict", new LocalCacheItem(mine.getAsBytes(), hash));
			FormatDictionary.getInstance().initDictionary(null);
			call("initFormatDictionary");
			// The == holds only in the first round, where the loop's array is the same object as
			// first.getHash().
			assertEquals(hash == first.getHash() ? "d.M" : "yyyy-MM-dd", ((CommonFormatDictionary) TestSupport.get(SharedFormatDictionary.class, "dictionary", FormatDictionary.getInstance())).get("date"));
		}
	}

	/**
	 * Runs a private no-argument DesktopMain method on desk, then joins each thread whose name
	 * starts with "Preload", so background loads finish before the asserts.
	 */
	private static void call(String method) throws Exception {
		Method m = DesktopMain.class.getDeclaredMethod(method);
		m.setAccessible(true);
		m.invoke(desk);
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("Preload")) t.join();
		}
	}

	@Test
	public void t5PreloadOnlyWhenPropertyAndPreferenceAllow() throws Exception {
		// i=0: property "no" and preference on, so nothing loads; i=1: "Yes" but preference off,
		// so nothing loads; i=2: both allow it, so Currency loads. Each round drops the table and
		// the cached preferences so the new values are read.
		for (int i = 0; i < 3; i++) {
			ClientReferenceTablesManager.drop("Currency");
			((Properties) TestSupport.get(DesktopMain.class, "clientProperties", null)).setProperty("_Preload_Reference_Tables", i == 0 ? "no" : "Yes");
			Preferences.userNodeForPackage(ClientPreferences.class).putBoolean("refTablePreload", i != 1);
			ClientPreferences.dropCachedValues();
			call("preloadReferenceTablesInOtherThread");
			assertEquals(i == 2, TestSupport.table("Currency") != null);
		}
	}

	/** Last: it replaces the connection. */
	@Test
	public void t6ConnectionHostForm() throws Exception {
		int port = TestSupport.port;
		// Given with a host and no trailing slash, connection() rewrites the name to the
		// "//:port/" form asserted below.
		DesktopMain.hostName = "//127.0.0.1:" + port;
		DesktopMain.connection();
		assertEquals("//:" + port + "/", DesktopMain.hostName);
		assertTrue(DesktopMain.connection.isConnected());
		// The server's send command reports reaching two channels.
		assertEquals("sent to 2 channel(s)", TestSupport.server.command("send x y"));
	}
}
