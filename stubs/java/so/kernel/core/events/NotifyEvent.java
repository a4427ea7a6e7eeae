// Stand-in for the framework's notification pushed by the server to a logged-in client.
package so.kernel.core.events;

import so.kernel.core.KernelEvent;

public class NotifyEvent extends KernelEvent {

	private static final long serialVersionUID = 1L;
	public static final int SHUTDOWN = 1;
	// source: "delete" or "loginRestrict"
	public static final int USER = 2;
	public static final int RESOURCES = 3;
	// source: the table name
	public static final int REFERENCE_TABLE = 4;
	// source: a BinderShortcut
	public static final int BINDER_INFO = 5;
	// source: the InnerMail
	public static final int MAIL = 6;
	// source: the text
	public static final int MESSAGE = 7;
	public static final int BIOMETRICS = 8;

	public NotifyEvent(int id, Object source) {
		super(source, id);
	}
}
