// Stand-in for the framework's exception for a server that cannot be reached for now.
package so.kernel.core.exceptions;

public class ServerTemporaryOutException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServerTemporaryOutException(String message) {
		super(message);
	}
}
