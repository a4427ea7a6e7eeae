package so.kernel.client.ssl;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Installs the client's SSL context: the JDK's default trust managers (its trust store) and the
 * user's key managers. Run after UserKeyManager.init().
 */
public class ClientTrustKeyManager {

	public static void init() {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(UserKeyManager.getKeyManagers(), tmf.getTrustManagers(), null);
			SSLContext.setDefault(context);
		} catch (GeneralSecurityException ex) {
			Logger.getLogger(ClientTrustKeyManager.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
}
