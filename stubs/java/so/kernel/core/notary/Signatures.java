// Stand-in for the framework's document signatures; none are made in this client.
package so.kernel.core.notary;

import java.io.Serializable;

public class Signatures implements Serializable {

	private static final long serialVersionUID = 1L;
}
