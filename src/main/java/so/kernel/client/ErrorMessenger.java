/*
 * Receives error objects and lets a messenger be linked to parent messengers.
 */
package so.kernel.client;

public interface ErrorMessenger {
	void addParent(ErrorMessenger parent);

	void handleErrorObject(Object error);
}
