// Stand-in for the framework's document binder.
package so.kernel.core;

import java.util.Properties;

import so.kernel.core.notary.Signatures;

public class Document extends Binder {

	private static final long serialVersionUID = 1L;
	// Set by the client through reflection once it has connected, before login.
	@SuppressWarnings("unused")
	private static Properties clientProperties;
	private final Signatures signatures = new Signatures();
	private boolean enabled = true;

	public Signatures getSignatures() {
		return signatures;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
