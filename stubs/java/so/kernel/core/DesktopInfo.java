// Stand-in for the framework's per-user desktop preferences kept by the server.
package so.kernel.core;

import java.io.Serializable;

public class DesktopInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	private final String laf;
	private final String language;
	private final String numerical;

	public DesktopInfo(String laf, String language, String numerical) {
		this.laf = laf;
		this.language = language;
		this.numerical = numerical;
	}

	public String getLafTheme() {
		return laf;
	}

	public String getLanguageCode() {
		return language;
	}

	public String getNumericalType() {
		return numerical;
	}
}
