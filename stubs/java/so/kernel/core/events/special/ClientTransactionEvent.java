// Stand-in for the framework's event about a closed transaction: getID() is the transaction's id,
// getSource() the transaction (null when only the id is known).
package so.kernel.core.events.special;

import so.kernel.core.KernelEvent;
import so.kernel.core.Transaction;

public class ClientTransactionEvent extends KernelEvent {

	private static final long serialVersionUID = 1L;

	public ClientTransactionEvent(Transaction transaction) {
		super(transaction, transaction.getId());
	}

	public ClientTransactionEvent(int id) {
		super(null, id);
	}
}
