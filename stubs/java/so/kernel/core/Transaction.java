// Stand-in for the framework's transaction: the server's ticket for one operation on one binder.
package so.kernel.core;

import java.io.IOException;
import java.io.Serializable;
import java.util.TooManyListenersException;

import so.kernel.core.persistence.DesktopInputStream;
import so.kernel.core.persistence.DesktopObject;
import so.kernel.core.persistence.DesktopOutputStream;

public class Transaction implements Serializable, DesktopObject {

	private static final long serialVersionUID = 1L;
	private int id;
	private long middleSign;
	private long sign;
	private AbstractOperation operation;
	private String binderName;
	private Serializable docInfo;
	private int shortcutId;
	private transient TransactionListener listener;

	public Transaction() {
	}

	public Transaction(int id, long middleSign, long sign, AbstractOperation operation, String binderName,
			Serializable docInfo, int shortcutId) {
		this.id = id;
		this.middleSign = middleSign;
		this.sign = sign;
		this.operation = operation;
		this.binderName = binderName;
		this.docInfo = docInfo;
		this.shortcutId = shortcutId;
	}

	public int getId() {
		return id;
	}

	public long getMiddleSign() {
		return middleSign;
	}

	public long getSign() {
		return sign;
	}

	public AbstractOperation getOperation() {
		return operation;
	}

	public String getBinderName() {
		return binderName;
	}

	public Serializable getDocInfo() {
		return docInfo;
	}

	public int getShortcutId() {
		return shortcutId;
	}

	public void addTransactionListener(TransactionListener l) throws TooManyListenersException {
		if (listener != null) {
			throw new TooManyListenersException();
		}
		listener = l;
	}

	public void fireTransactionEvent(TransactionEvent e) {
		switch (e.getType()) {
		case TransactionEvent.START:
			listener.startTransaction(e);
			break;
		case TransactionEvent.CHECK_ACCESS:
			listener.checkAccessRightGCF(e);
			break;
		case TransactionEvent.MIDDLE:
			listener.runMiddleEvent(e);
			break;
		case TransactionEvent.COMMIT:
			listener.commitTransaction(e);
			break;
		case TransactionEvent.ROLLBACK:
			listener.rollbackTransaction(e);
			break;
		case TransactionEvent.CANCEL:
			listener.cancelTransaction(e);
			break;
		}
	}

	public void saveDesktop(DesktopOutputStream sos) throws IOException {
		sos.writeInt(id);
		sos.writeLong(middleSign);
		sos.writeLong(sign);
		sos.writeObject(operation);
		sos.writeObject(binderName);
		sos.writeObject(docInfo);
		sos.writeInt(shortcutId);
	}

	public void loadDesktop(DesktopInputStream sis) throws IOException, ClassNotFoundException {
		id = sis.readInt();
		middleSign = sis.readLong();
		sign = sis.readLong();
		operation = (AbstractOperation) sis.readObject();
		binderName = (String) sis.readObject();
		docInfo = (Serializable) sis.readObject();
		shortcutId = sis.readInt();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Transaction && ((Transaction) o).id == id && ((Transaction) o).sign == sign;
	}

	@Override
	public int hashCode() {
		return id ^ (int) (sign ^ (sign >>> 32));
	}
}
