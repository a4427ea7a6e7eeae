package so.kernel.client.ssl;

import java.security.GeneralSecurityException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

/**
 * The user's key managers: the JDK's default kind, with no key of the user's own.
 */
public class UserKeyManager {

	private static KeyManager[] keyManagers;

	public static void init() {
		try {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(null, null);
			keyManagers = kmf.getKeyManagers();
		} catch (GeneralSecurityException ex) {
			Logger.getLogger(UserKeyManager.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	public static KeyManager[] getKeyManagers() {
		return keyManagers;
	}
}
