// Stand-in for the framework's client cache of reference tables.
package so.kernel.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class ClientReferenceTablesManager {

	private static final Map<String, Object> tables = Collections.synchronizedMap(new HashMap<String, Object>());

	// The client calls this by reflection with the tables the server offers.
	@SuppressWarnings("unused")
	private static void preloading(ReferenceObject[] ros) {
		for (ReferenceObject ro : ros) {
			tables.put(ro.getName(), ro.getContent());
		}
	}

	public static void drop(String name) {
		tables.remove(name);
	}
}
