// Stand-in for the framework's listener for server notifications.
package so.kernel.core.callback;

import so.kernel.core.events.NotifyEvent;

public interface NotifyListener {

	void notify(NotifyEvent e);
}
