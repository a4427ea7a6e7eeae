// Stand-in for the framework's query manager callback: a server event to open on the client.
package so.kernel.core.events;

public class QueryManagerEvent extends BrokerEvent {

	private static final long serialVersionUID = 1L;
	private final ServerEvent event;

	public QueryManagerEvent(Long id, ServerEvent event) {
		super(id);
		this.event = event;
	}

	public ServerEvent getEvent() {
		return event;
	}
}
