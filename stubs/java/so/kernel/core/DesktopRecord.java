// Stand-in for the framework's saved desktop state, kept by the server per user.
package so.kernel.core;

import java.io.Serializable;

public class DesktopRecord implements Serializable {

	private static final long serialVersionUID = 1L;
	private final byte[] data;

	public DesktopRecord(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}
}
