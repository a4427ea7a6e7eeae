// Stand-in for the framework's menu naming action: carries a name and icon, performs nothing.
package so.swing.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

public class EmptyLngAction extends AbstractAction {

	public EmptyLngAction(String name) {
		super(name);
	}

	public EmptyLngAction(String name, Icon icon) {
		super(name, icon);
	}

	// A menu's action: opening the menu is Swing's job.
	public void actionPerformed(ActionEvent e) {
	}
}
