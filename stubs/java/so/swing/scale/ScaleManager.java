// Stand-in for the framework's scale manager: scales the fonts under a node from the UI defaults.
package so.swing.scale;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.UIManager;

public class ScaleManager {

	public static void setNodeScale(ScaleNode node, int percent) {
		if (percent != 100) {
			scale(node.getRootComponent(), percent / 100f);
		}
	}

	// The base is the UI default of the component's kind, so repeated calls do not compound.
	private static void scale(Component c, float factor) {
		if (c instanceof JComponent) {
			Font base = UIManager.getFont(((JComponent) c).getUIClassID().replaceFirst("UI$", "") + ".font");
			if (base != null) {
				c.setFont(base.deriveFont(base.getSize2D() * factor));
			}
		}
		if (c instanceof JMenu) {
			for (Component child : ((JMenu) c).getMenuComponents()) {
				scale(child, factor);
			}
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				scale(child, factor);
			}
		}
	}
}
