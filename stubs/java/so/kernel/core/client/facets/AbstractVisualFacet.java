// Stand-in for the framework's visual facet base; the client asks it when the user last edited data.
package so.kernel.core.client.facets;

import java.util.Date;

public abstract class AbstractVisualFacet {

	// No facet edits data in this client, so user activity alone counts.
	public static Date getLastDateModify() {
		return new Date(0L);
	}
}
