package so.kernel.client.desktop.factories;

/**
 * The document library's factory, one per login.
 */
public class AbstractDLFactory {

	private static AbstractDLFactory instance;

	public static synchronized AbstractDLFactory getInstance() {
		if (instance == null) {
			instance = new AbstractDLFactory();
		}
		return instance;
	}

	/**
	 * The default library keeps nothing of its own; the next login gets a fresh factory.
	 */
	public void logoff() {
		synchronized (AbstractDLFactory.class) {
			instance = null;
		}
	}
}
