// Stand-in for the framework's exception thrown by a server that is shutting down.
package so.kernel.core.exceptions;

import java.rmi.RemoteException;

public class ShutdownException extends RemoteException {

	private static final long serialVersionUID = 1L;

	public ShutdownException(String message) {
		super(message);
	}
}
