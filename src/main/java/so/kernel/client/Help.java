/*
 * Shows help pages in one shared window. setHelpBase stores the base that every path is resolved
 * against, so it must run before the first page is built. The constructor loads a first page and
 * registers itself as the instance that setPage later loads into and brings forward. A Help must
 * therefore exist before setPage is called.
 */
package so.kernel.client;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

// The help window: built (with its first page loaded) at start-up, shown by setPage.
public class Help {

	private static String helpBase;
	private static Help instance;
	private final JFrame frame = new JFrame(DesktopMain.lng("Help"));
	private final JEditorPane pane = new JEditorPane();

	public Help(String page) {
		pane.setEditable(false);
		frame.getContentPane().add(new JScrollPane(pane));
		frame.setSize(700, 500);
		try {
			pane.setPage(getURL(page));
		} catch (IOException ex) {
			Logger.getLogger(Help.class.getName()).log(Level.SEVERE, null, ex);
		}
		instance = this;
	}

	public static void setHelpBase(String base) {
		helpBase = base;
	}

	public static String getHelpIndexFile() {
		return "index.html";
	}

	public static URL getURL(String path) throws MalformedURLException {
		// A relative path resolves against the base's directory, so with a base ending in
		// "/help/", "a/b.html" gives ".../help/a/b.html".
		return new URL(new URL(helpBase), path);
	}

	public static void setPage(String path) throws IOException {
		instance.pane.setPage(getURL(path));
		instance.frame.setVisible(true);
		instance.frame.toFront();
	}
}
