/*
 * Shows the server's document library as a tree of folders whose leaves are shortcuts.
 * createDocLibrary fetches the library map on the calling thread, adds each new shortcut to the
 * desktop's shortcut collection while reporting progress, and then builds the window through
 * VisualBinderManager.onEDT. setLibrary rebuilds the tree from that map, and folder() supplies one
 * node for each folder path. A double click or Enter on a shortcut leaf opens it. loadDesktop
 * fetches the map again after the saved window state is restored.
 */
package so.kernel.client;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import so.kernel.core.BinderShortcut;
import so.kernel.core.persistence.DesktopInputStream;

/**
 * The document library: the server's library as a tree of folders and shortcuts.
 */
public class VisualTemplatesFolder extends VisualBinder {

	private static final long serialVersionUID = 1L;

	/**
	 * This root node is kept for the window's life; setLibrary only replaces its children.
	 */
	private final DefaultMutableTreeNode root = new DefaultMutableTreeNode(DesktopMain.lng("Document Library"));
	private final JTree tree = new JTree(root);
	/**
	 * Holds the last map given to setLibrary, which getShortcutPath searches; until then it is
	 * empty and lookups return null.
	 */
	private Map<String, List<BinderShortcut>> library = new HashMap<String, List<BinderShortcut>>();

	public VisualTemplatesFolder() {
		setClosable(false);
		setMaximizable(false);
		tree.setCellRenderer(new DefaultTreeCellRenderer() {
			private static final long serialVersionUID = 1L;

			public Component getTreeCellRendererComponent(JTree t, Object value, boolean sel, boolean expanded,
					boolean leaf, int row, boolean focus) {
				Object o = ((DefaultMutableTreeNode) value).getUserObject();
				// Folder nodes and the root pass the node itself, which renders as its user
				// object's text, so only shortcut leaves show a caption.
				Object v = o instanceof BinderShortcut ? ((BinderShortcut) o).getCaption() : value;
				return super.getTreeCellRendererComponent(t, v, sel, expanded, leaf, row, focus);
			}
		});
		tree.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					openSelected();
				}
			}
		});
		tree.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					openSelected();
				}
			}
		});
		getContentPane().add(new JScrollPane(tree));
		setSize(260, 400);
	}

	public static VisualTemplatesFolder createDocLibrary() {
		// The server call runs on the calling thread, before any work on the event thread.
		final Map<String, List<BinderShortcut>> lib = loadLibrary();
		// The anonymous Runnable cannot assign a local variable, so the folder comes back through
		// this one-slot array.
		final VisualTemplatesFolder[] res = new VisualTemplatesFolder[1];
		VisualBinderManager.onEDT(new Runnable() {
			public void run() {
				VisualTemplatesFolder folder = new VisualTemplatesFolder();
				folder.addFolder(DesktopMain.lng("Document Library"), "library", "img/folder.gif");
				folder.setLibrary(lib);
				res[0] = folder;
			}
		});
		return res[0];
	}

	/**
	 * Asks the server for the library and registers every shortcut with the desktop.
	 */
	private static Map<String, List<BinderShortcut>> loadLibrary() {
		Map<String, List<BinderShortcut>> lib;
		try {
			lib = DesktopMain.connection.getLibrary();
		} catch (Exception ex) {
			// On any failure the error is logged and an empty map is used, so the tree shows only
			// its root.
			Logger.getLogger(VisualTemplatesFolder.class.getName()).log(Level.SEVERE, null, ex);
			lib = new HashMap<String, List<BinderShortcut>>();
		}
		// n counts the shortcuts across all folders, so progress runs i of n; folders holding 2
		// and 3 shortcuts give 1/5 through 5/5.
		int n = 0;
		for (List<BinderShortcut> l : lib.values()) {
			n += l.size();
		}
		int i = 0;
		Collection<BinderShortcut> all = DesktopMain.getAllBinderShortcuts();
		for (List<BinderShortcut> l : lib.values()) {
			for (BinderShortcut sc : l) {
				// The check keeps a shortcut that is already registered from being added again
				// when the library is reloaded by loadDesktop.
				if (!all.contains(sc)) {
					all.add(sc);
				}
				DesktopMain.addProgress(++i, n);
			}
		}
		// This is reached even when the map is empty.
		DesktopMain.finishedProgressInDL();
		return lib;
	}

	private void setLibrary(Map<String, List<BinderShortcut>> lib) {
		library = lib;
		// Clearing first drops folders that the new map no longer has.
		root.removeAllChildren();
		// Sorted paths put the folders in order; "a/b" nests b inside a.
		for (Map.Entry<String, List<BinderShortcut>> e : new TreeMap<String, List<BinderShortcut>>(lib).entrySet()) {
			DefaultMutableTreeNode folder = folder(e.getKey());
			for (BinderShortcut sc : e.getValue()) {
				// allowsChildren false makes the node a leaf, even inside an otherwise empty
				// folder.
				folder.add(new DefaultMutableTreeNode(sc, false));
			}
		}
		((DefaultTreeModel) tree.getModel()).reload();
		// getRowCount is read again on every pass, and each expansion adds rows, so nested folders
		// below are reached and opened too.
		for (int i = 0; i < tree.getRowCount(); i++) {
			tree.expandRow(i);
		}
	}

	/**
	 * Empty segments are skipped, so "/a//b/" maps to the same node as "a/b", and "" maps to the
	 * root.
	 */
	private DefaultMutableTreeNode folder(String path) {
		DefaultMutableTreeNode node = root;
		for (String name : path.split("/")) {
			if (name.length() == 0) {
				continue;
			}
			DefaultMutableTreeNode child = null;
			for (int i = 0; i < node.getChildCount() && child == null; i++) {
				DefaultMutableTreeNode c = (DefaultMutableTreeNode) node.getChildAt(i);
				// Only folder nodes hold String user objects, so a shortcut leaf never matches a
				// folder name.
				if (name.equals(c.getUserObject())) {
					child = c;
				}
			}
			if (child == null) {
				child = new DefaultMutableTreeNode(name);
				node.add(child);
			}
			node = child;
		}
		return node;
	}

	private void openSelected() {
		TreePath path = tree.getSelectionPath();
		if (path != null) {
			Object o = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
			// Folder nodes and the root are ignored.
			if (o instanceof BinderShortcut) {
				VisualBinderManager.openInBackground((BinderShortcut) o);
			}
		}
	}

	public String getShortcutPath(BinderShortcut shortcut) {
		// If a shortcut is in more than one folder, the key returned depends on the map's
		// iteration order.
		for (Map.Entry<String, List<BinderShortcut>> e : library.entrySet()) {
			if (e.getValue().contains(shortcut)) {
				return e.getKey();
			}
		}
		return null;
	}

	/**
	 * The library is rebuilt from the server, which may have changed since the desktop was saved.
	 */
	public void loadDesktop(DesktopInputStream sis) throws IOException, ClassNotFoundException {
		super.loadDesktop(sis);
		setLibrary(loadLibrary());
	}
}
