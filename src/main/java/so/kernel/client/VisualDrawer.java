package so.kernel.client;

import javax.swing.JList;
import javax.swing.JScrollPane;

import so.kernel.core.Binder;
import so.kernel.core.BinderShortcut;

/**
 * A folder window on the desktop: an empty list titled by its shortcut's caption.
 */
public class VisualDrawer extends VisualBinder {

	private static final long serialVersionUID = 1L;

	public VisualDrawer() {
		getContentPane().add(new JScrollPane(new JList<Object>()));
	}

	public VisualDrawer(BinderShortcut shortcut, Binder binder) {
		this();
		setup(shortcut, binder);
	}
}
