// Stand-in for the framework's server event: data from the server for a binder, and its shortcut.
package so.kernel.core.events;

import so.kernel.core.BinderShortcut;
import so.kernel.core.DataSet;
import so.kernel.core.KernelEvent;

public class ServerEvent extends KernelEvent {

	private static final long serialVersionUID = 1L;
	private final BinderShortcut shortcut;

	public ServerEvent(int id, DataSet data, BinderShortcut shortcut) {
		super(data, id);
		this.shortcut = shortcut;
	}

	public BinderShortcut getShortcut() {
		return shortcut;
	}
}
