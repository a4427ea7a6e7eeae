// Stand-in for the framework's notification dispatcher. Events come on RMI threads while listeners
// change on the EDT, hence the copy-on-write list.
package so.kernel.core.callback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import so.kernel.core.events.NotifyEvent;

public class NotifySupport {

	private final List<NotifyListener> listeners = new CopyOnWriteArrayList<NotifyListener>();

	public void addNotifyListener(NotifyListener l) {
		listeners.add(l);
	}

	public void removeNotifyListener(NotifyListener l) {
		listeners.remove(l);
	}

	public void notify(NotifyEvent e) {
		for (NotifyListener l : listeners) {
			l.notify(e);
		}
	}
}
