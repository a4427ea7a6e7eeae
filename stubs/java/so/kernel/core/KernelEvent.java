// Stand-in for the framework's kernel event. It keeps its own source: EventObject's is transient and
// would be lost over RMI.
package so.kernel.core;

import java.io.Serializable;

public class KernelEvent implements Serializable {

	private static final long serialVersionUID = 1L;
	private final Object source;
	private final int id;
	private boolean consumed;

	public KernelEvent(Object source, int id) {
		this.source = source;
		this.id = id;
	}

	public Object getSource() {
		return source;
	}

	public int getID() {
		return id;
	}

	public void consume() {
		consumed = true;
	}

	public boolean isConsumed() {
		return consumed;
	}
}
