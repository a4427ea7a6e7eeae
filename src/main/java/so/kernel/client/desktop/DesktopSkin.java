/*
 * Builds the desktop's default Swing components and hands them out. The sheet manager is created
 * first and shared: it is the scroll pane's view for the center panel and the source for the
 * taskbar. The menu bar and tool bar are built on each call from whitespace-separated action keys
 * in the skin properties, looked up in DesktopMain's action map. Each button follows its action's
 * "visible" value, and every action accelerator is bound on the root pane. logoff drops the cached
 * components so the getters build new ones.
 */
package so.kernel.client.desktop;

import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

import so.kernel.client.DesktopMain;
import so.kernel.client.KToolBar;
import so.kernel.client.skinParsers.ClientSkinProperties;
import so.kernel.client.taskbar.InternalFrameToolbar;

/**
 * The default skin. It is made while DesktopMain's class loads, before the look and feel is set,
 * so every component is made on first use; logoff drops them for the next login.
 */
public class DesktopSkin {

	/**
	 * The center panel and the taskbar must use the same instance, so both reach it through
	 * getSheetManager.
	 */
	private SheetManager sheetManager;
	private JScrollPane workArea;
	private InternalFrameToolbar taskbar;
	private JLabel waitLabel;

	public SheetManager getSheetManager() {
		if (sheetManager == null) {
			sheetManager = new SheetManager();
		}
		return sheetManager;
	}

	public JComponent getDesktopCenterPanel() {
		if (workArea == null) {
			// The size and bounds methods below cast this panel back to JScrollPane, so it must
			// stay a scroll pane.
			workArea = new JScrollPane(getSheetManager());
		}
		return workArea;
	}

	/**
	 * Returning null means this skin places nothing on that side.
	 */
	public JComponent getDesktopEastPanel() {
		return null;
	}

	public JComponent getDesktopWestPanel() {
		return null;
	}

	public JComponent getDesktopNorthPanel() {
		return null;
	}

	public JComponent getDesktopSouthPanel() {
		return null;
	}

	public InternalFrameToolbar getTaskbar() {
		if (taskbar == null) {
			taskbar = new InternalFrameToolbar(getSheetManager());
		}
		return taskbar;
	}

	public JLabel getWaitLabel() {
		if (waitLabel == null) {
			waitLabel = new JLabel();
		}
		return waitLabel;
	}

	public Dimension getWorkareaSize() {
		// This is only the visible part of the viewport, not the sheet manager's full preferred
		// size.
		return ((JScrollPane) getDesktopCenterPanel()).getViewport().getExtentSize();
	}

	public Rectangle getWorkareaBounds() {
		// The returned rectangle is in the sheet manager's coordinates, so it moves as the user
		// scrolls.
		return ((JScrollPane) getDesktopCenterPanel()).getViewport().getViewRect();
	}

	public void invalidateWorkArea() {
		// Both are invalidated so the next layout recomputes the manager's size and the scroll
		// pane's scroll range.
		getSheetManager().invalidate();
		getDesktopCenterPanel().invalidate();
	}

	public void updateTaskbarVisible(boolean visible) {
		getTaskbar().setVisible(visible);
	}

	public void applyComponentOrientation(ComponentOrientation o) {
		getTaskbar().applyComponentOrientation(o);
		getDesktopCenterPanel().applyComponentOrientation(o);
	}

	public void addActivityMouseListener(MouseMotionListener l) {
		getSheetManager().addMouseMotionListener(l);
	}

	public void logoff() {
		// The old components are not removed from their containers here; the references are only
		// dropped.
		sheetManager = null;
		workArea = null;
		taskbar = null;
		waitLabel = null;
	}

	private static ActionMap actions() {
		return DesktopMain.sharedInstance().getActionMap();
	}

	private static String[] layout(String key) {
		String s = ClientSkinProperties.getSkinProperty(key);
		// For example, "File Edit - Help" gives four keys, and a missing property gives none;
		// trimming first keeps a leading space from producing an empty key.
		return s == null ? new String[0] : s.trim().split("\\s+");
	}

	/**
	 * The menus of skin.properties' "MenuBar", then the wait label at the far end.
	 */
	public JMenuBar getDesktopMenuBar() {
		JMenuBar bar = new JMenuBar();
		for (String key : layout("MenuBar")) {
			JMenuItem menu = menuItem(key);
			if (menu != null) {
				bar.add(menu);
			}
		}
		// The glue takes the spare width, which pushes the wait label to the far end.
		bar.add(Box.createHorizontalGlue());
		bar.add(getWaitLabel());
		bindAccelerators();
		return bar;
	}

	/**
	 * A key with a "Menu." entry of its own is a menu of those keys ("-" is a separator).
	 */
	private static JMenuItem menuItem(String key) {
		Action a = actions().get(key);
		// A key with no action is dropped, and callers skip the null result.
		if (a == null) {
			return null;
		}
		String[] keys = layout("Menu." + key);
		JMenuItem item;
		if (keys.length > 0) {
			JMenu menu = new JMenu(a);
			for (String k : keys) {
				// A "-" is only a separator inside a menu list, where it is checked before any
				// action lookup.
				if ("-".equals(k)) {
					menu.addSeparator();
				} else {
					// Submenus are built recursively, so a "Menu." entry can name keys that have
					// menus of their own.
					JMenuItem i = menuItem(k);
					if (i != null) {
						menu.add(i);
					}
				}
			}
			item = menu;
		} else if (a.getValue("selected") != null) {
			item = new JCheckBoxMenuItem(a);
		} else {
			item = new JMenuItem(a);
		}
		return follow(item, a);
	}

	/**
	 * The buttons of skin.properties' "ToolBar": the action's tool bar icon, no text.
	 */
	public JToolBar getDesktopToolBar() {
		JToolBar bar = new KToolBar();
		for (String key : layout("ToolBar")) {
			Action a = actions().get(key);
			// "-" is tested before the action, so it is always a separator here, whatever the map
			// holds.
			if ("-".equals(key)) {
				bar.addSeparator();
			} else if (a != null) {
				JButton b = new JButton(a);
				b.setHideActionText(true);
				b.setFocusable(false);
				// When present, "ToolbarIcon" replaces the icon the button took from the action.
				Icon icon = (Icon) a.getValue("ToolbarIcon");
				if (icon != null) {
					b.setIcon(icon);
				}
				bar.add(follow(b, a));
			}
		}
		return bar;
	}

	/**
	 * Hidden while the action's "visible" is FALSE.
	 */
	private static <T extends AbstractButton> T follow(final T b, Action a) {
		// Only Boolean.FALSE hides the button; null or any other value leaves it shown.
		b.setVisible(!Boolean.FALSE.equals(a.getValue("visible")));
		// The listener keeps the button in step with later changes; each new bar adds one more
		// listener to the action.
		a.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				if ("visible".equals(e.getPropertyName())) {
					b.setVisible(!Boolean.FALSE.equals(e.getNewValue()));
				}
			}
		});
		return b;
	}

	/**
	 * Every accelerator also works through the root pane, so those of hidden items do too.
	 */
	private static void bindAccelerators() {
		JRootPane root = DesktopMain.sharedInstance().getRootPane();
		// WHEN_IN_FOCUSED_WINDOW fires while focus is anywhere in the window.
		InputMap im = root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap actions = actions();
		for (Object key : actions.keys()) {
			Action a = actions.get(key);
			KeyStroke ks = (KeyStroke) a.getValue(Action.ACCELERATOR_KEY);
			if (ks != null) {
				// The same key goes in both maps, which links the stroke to the action.
				im.put(ks, key);
				root.getActionMap().put(key, a);
			}
		}
	}
}
