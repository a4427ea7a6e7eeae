// Stand-in for the framework's reference table as sent by the server.
package so.kernel.core;

import java.io.Serializable;

public class ReferenceObject implements Serializable {

	private static final long serialVersionUID = 1L;
	private final String name;
	private final Serializable content;

	public ReferenceObject(String name, Serializable content) {
		this.name = name;
		this.content = content;
	}

	public String getName() {
		return name;
	}

	public Serializable getContent() {
		return content;
	}
}
