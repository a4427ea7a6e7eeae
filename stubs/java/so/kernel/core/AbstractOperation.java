// Stand-in for the framework's operation description: a name and the middle events it allows.
package so.kernel.core;

import java.io.Serializable;

public class AbstractOperation implements Serializable {

	private static final long serialVersionUID = 1L;
	private final String name;
	private final int[] middleEvents;

	public AbstractOperation(String name, int[] middleEvents) {
		this.name = name;
		this.middleEvents = middleEvents;
	}

	public String getName() {
		return name;
	}

	public boolean isMiddleEvent(int id) {
		for (int e : middleEvents) {
			if (e == id) {
				return true;
			}
		}
		return false;
	}
}
