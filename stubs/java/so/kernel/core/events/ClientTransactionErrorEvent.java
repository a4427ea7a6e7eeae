// Stand-in for the framework's transaction error event; the source is the error or its message.
package so.kernel.core.events;

import so.kernel.core.KernelEvent;

public class ClientTransactionErrorEvent extends KernelEvent {

	private static final long serialVersionUID = 1L;
	private static final int ID = -1;

	public ClientTransactionErrorEvent(Throwable error) {
		super(error, ID);
	}

	public ClientTransactionErrorEvent(String message) {
		super(message, ID);
	}
}
