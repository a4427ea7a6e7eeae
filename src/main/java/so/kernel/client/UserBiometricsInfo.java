package so.kernel.client;

import so.kernel.core.callback.NotifyListener;
import so.kernel.core.events.NotifyEvent;

// The last biometrics notice the server pushed for this user (no reader is attached here).
public class UserBiometricsInfo implements NotifyListener {

	private static final UserBiometricsInfo instance = new UserBiometricsInfo();
	private Object info;

	public static UserBiometricsInfo getUserBiometricsInfo() {
		return instance;
	}

	public void addNotifyListener() {
		DesktopMain.addNotifyListener(this);
	}

	public void removeListener() {
		DesktopMain.removeNotifyListener(this);
	}

	public synchronized void clear() {
		info = null;
	}

	public synchronized void notify(NotifyEvent e) {
		if (e.getID() == NotifyEvent.BIOMETRICS) {
			info = e.getSource();
		}
	}
}
