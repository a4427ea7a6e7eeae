/*
 * Collects the timers of one session so that a single cancel stops all of them; cancel also
 * empties the list, so a second call does nothing.
 */
package so.kernel.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class ClientTaskGroup {

	private final List<Timer> timers = new ArrayList<Timer>();

	public synchronized void addTask(Timer timer) {
		timers.add(timer);
	}

	public synchronized void cancel() {
		for (Timer t : timers) {
			t.cancel();
		}
		timers.clear();
	}
}
