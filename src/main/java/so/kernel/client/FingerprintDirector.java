/*
 * Declares a single operation, release, with no arguments or result.
 */
package so.kernel.client;

public interface FingerprintDirector {
	void release();
}
