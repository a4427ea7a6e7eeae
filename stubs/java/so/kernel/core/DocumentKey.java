// Stand-in for the framework's description of a document key field.
package so.kernel.core;

import java.io.Serializable;

public class DocumentKey implements Serializable {

	private static final long serialVersionUID = 1L;
}
