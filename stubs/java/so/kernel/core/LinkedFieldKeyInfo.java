// Stand-in for the framework's linked field description: the binder and field a linked find looks in.
package so.kernel.core;

import java.io.Serializable;

public class LinkedFieldKeyInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	private final String binderName;
	private final String field;

	public LinkedFieldKeyInfo(String binderName, String field) {
		this.binderName = binderName;
		this.field = field;
	}

	public String getBinderName() {
		return binderName;
	}

	public String getField() {
		return field;
	}
}
