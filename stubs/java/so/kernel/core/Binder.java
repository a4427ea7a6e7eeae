// Stand-in for the framework's binder: data, the shortcut it was opened from, and its event listeners.
package so.kernel.core;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import so.kernel.core.events.AfterSSPEvent;

public class Binder implements Serializable {

	private static final long serialVersionUID = 1L;
	private BinderShortcut parentShortcut;
	private DataSet data;
	// Listeners are visual parts and stay on this side.
	private transient List<KernelListener> listeners;

	public BinderShortcut getParentShortcut() {
		return parentShortcut;
	}

	public void setParentShortcut(BinderShortcut parentShortcut) {
		this.parentShortcut = parentShortcut;
	}

	public DataSet getData() {
		return data;
	}

	public void setData(DataSet data) {
		this.data = data;
	}

	private synchronized List<KernelListener> listeners() {
		if (listeners == null) {
			listeners = new CopyOnWriteArrayList<KernelListener>();
		}
		return listeners;
	}

	public void addKernelListener(KernelListener l) {
		listeners().add(l);
	}

	public void fire(KernelEvent e) {
		for (KernelListener l : listeners()) {
			if (e.isConsumed()) {
				return;
			}
			l.handleEvent(e);
		}
	}

	public void applyEvent(KernelEvent e) {
		if (e instanceof AfterSSPEvent) {
			setData(((AfterSSPEvent) e).getData());
		}
		fire(e);
	}
}
