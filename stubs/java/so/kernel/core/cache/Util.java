// Stand-in for the framework's cache utilities: the hash that tells a stale cache entry.
package so.kernel.core.cache;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Util {

	public static byte[] hash(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-1").digest(data);
		} catch (NoSuchAlgorithmException ex) {
			// every JDK has SHA-1
			throw new IllegalStateException(ex);
		}
	}
}
