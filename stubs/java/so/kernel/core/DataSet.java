// Stand-in for the framework's data carrier between client and server.
package so.kernel.core;

import java.io.Serializable;

public class DataSet implements Serializable {

	private static final long serialVersionUID = 1L;
	private Object content;

	public Object getContent() {
		return content;
	}

	// Only what can cross RMI is taken.
	public boolean tryToSetContent(Object o) {
		if (o != null && !(o instanceof Serializable)) {
			return false;
		}
		content = o;
		return true;
	}
}
