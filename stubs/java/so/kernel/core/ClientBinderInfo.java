// Stand-in for the framework's client-side binder information: shortcuts the server announces, by binder name.
package so.kernel.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import so.kernel.core.callback.NotifyListener;
import so.kernel.core.events.NotifyEvent;

public final class ClientBinderInfo {

	private static final Map<String, BinderShortcut> shortcuts =
			Collections.synchronizedMap(new HashMap<String, BinderShortcut>());

	private static final NotifyListener listener = new NotifyListener() {
		public void notify(NotifyEvent e) {
			if (e.getID() == NotifyEvent.BINDER_INFO) {
				BinderShortcut s = (BinderShortcut) e.getSource();
				shortcuts.put(s.getBinderName(), s);
			}
		}
	};

	public static NotifyListener install() {
		return listener;
	}

	public static NotifyListener uninstall() {
		shortcuts.clear();
		return listener;
	}
}
