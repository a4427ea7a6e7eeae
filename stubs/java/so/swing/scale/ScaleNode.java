// Stand-in for the framework's scalable node: the container whose components are scaled.
package so.swing.scale;

import java.awt.Container;

public interface ScaleNode {

	Container getRootComponent();
}
