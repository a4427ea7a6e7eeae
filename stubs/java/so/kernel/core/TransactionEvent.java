// Stand-in for the framework's transaction event: the request and, once handled, its result or error.
package so.kernel.core;

import so.kernel.core.events.ServerEvent;

public class TransactionEvent {

	public static final int START = 0;
	public static final int CHECK_ACCESS = 1;
	public static final int MIDDLE = 2;
	public static final int COMMIT = 3;
	public static final int ROLLBACK = 4;
	public static final int CANCEL = 5;

	private final Transaction transaction;
	private final int type;
	private final Binder doc;
	private final DataSet param;
	private final String operationName;
	private final ServerEvent event;
	private final Object uaWildcard;
	private Throwable exception;
	private DataSet result;
	private ServerEvent resultEvent;

	public TransactionEvent(Transaction transaction, int type, Binder doc, DataSet param, String operationName,
			ServerEvent event, Object uaWildcard) {
		this.transaction = transaction;
		this.type = type;
		this.doc = doc;
		this.param = param;
		this.operationName = operationName;
		this.event = event;
		this.uaWildcard = uaWildcard;
	}

	public Transaction getTransaction() {
		return transaction;
	}

	public int getType() {
		return type;
	}

	public Binder getDoc() {
		return doc;
	}

	public DataSet getParam() {
		return param;
	}

	public String getOperationName() {
		return operationName;
	}

	public ServerEvent getEvent() {
		return event;
	}

	public Object getUaWildcard() {
		return uaWildcard;
	}

	public Throwable getException() {
		return exception;
	}

	public void setException(Throwable exception) {
		this.exception = exception;
	}

	public DataSet getResult() {
		return result;
	}

	public void setResult(DataSet result) {
		this.result = result;
	}

	public void setResultEvent(ServerEvent resultEvent) {
		this.resultEvent = resultEvent;
	}
}
