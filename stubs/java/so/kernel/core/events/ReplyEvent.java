// Stand-in for the framework's reply event: hands a broker event (the source) to a binder.
package so.kernel.core.events;

import so.kernel.core.KernelEvent;

public class ReplyEvent extends KernelEvent {

	private static final long serialVersionUID = 1L;

	public ReplyEvent(BrokerEvent e, int id) {
		super(e, id);
	}
}
