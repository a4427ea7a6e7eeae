// Stand-in for the framework's reference table callback: a table the server changed is dropped from
// the client cache.
package so.kernel.core.client.callback;

import so.kernel.core.ClientReferenceTablesManager;
import so.kernel.core.callback.NotifyListener;
import so.kernel.core.events.NotifyEvent;

public class CRTM_CallbackListener {

	public static NotifyListener createCallbackListener() {
		return new NotifyListener() {
			public void notify(NotifyEvent e) {
				if (e.getID() == NotifyEvent.REFERENCE_TABLE) {
					ClientReferenceTablesManager.drop((String) e.getSource());
				}
			}
		};
	}
}
