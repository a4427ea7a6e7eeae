// Stand-in for the framework's event that brings a binder (the source) its data from the server.
package so.kernel.core.events;

import so.kernel.core.Binder;
import so.kernel.core.DataSet;
import so.kernel.core.KernelEvent;

public class AfterSSPEvent extends KernelEvent {

	private static final long serialVersionUID = 1L;
	private final DataSet data;

	public AfterSSPEvent(Binder b, DataSet data, int id) {
		super(b, id);
		this.data = data;
	}

	public DataSet getData() {
		return data;
	}
}
