// Stand-in for the framework's search criteria: the text a find looks for.
package so.kernel.core.search;

import java.io.Serializable;

public class SearchCriteria implements Serializable {

	private static final long serialVersionUID = 1L;
	private final String text;

	public SearchCriteria(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
