// Stand-in for the framework's listener for closed client transactions.
package so.kernel.core.events.special;

public interface ClientTransactionListener {

	void transactionCanceled(ClientTransactionEvent event);
}
