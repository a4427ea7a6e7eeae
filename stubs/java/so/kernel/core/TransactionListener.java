// Stand-in for the framework's transaction listener: one method per transaction event type.
package so.kernel.core;

public interface TransactionListener {

	void startTransaction(TransactionEvent event);

	void checkAccessRightGCF(TransactionEvent event);

	void runMiddleEvent(TransactionEvent event);

	void commitTransaction(TransactionEvent event);

	void rollbackTransaction(TransactionEvent event);

	void cancelTransaction(TransactionEvent event);
}
