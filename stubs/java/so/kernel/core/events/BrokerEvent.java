// Stand-in for the framework's broker callback event, matched to its waiting binder by id.
package so.kernel.core.events;

import java.io.Serializable;

public class BrokerEvent implements Serializable {

	private static final long serialVersionUID = 1L;
	private final Long eventId;

	public BrokerEvent(Long eventId) {
		this.eventId = eventId;
	}

	public Long getEventId() {
		return eventId;
	}
}
