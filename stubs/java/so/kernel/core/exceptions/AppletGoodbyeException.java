// Stand-in for the framework's exception that unwinds an applet session with its exit code.
package so.kernel.core.exceptions;

public class AppletGoodbyeException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	private final int code;

	public AppletGoodbyeException(int code) {
		super("Session ended with code " + code);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
