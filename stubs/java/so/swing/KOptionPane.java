// Stand-in for the framework's option pane: JOptionPane dialogs owned by the application frame by default.
package so.swing;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import so.i18n.IntlObj;

public class KOptionPane {

	private static Frame topLevelFrame;

	public static void setTopLevelFrame(Frame frame) {
		topLevelFrame = frame;
	}

	public static void cleanVariables() {
		topLevelFrame = null;
	}

	public static void initLanguageDependentVariables() {
		UIManager.put("OptionPane.yesButtonText", IntlObj.createMessage("Desktop", "Yes"));
		UIManager.put("OptionPane.noButtonText", IntlObj.createMessage("Desktop", "No"));
		UIManager.put("OptionPane.okButtonText", IntlObj.createMessage("Desktop", "OK"));
		UIManager.put("OptionPane.cancelButtonText", IntlObj.createMessage("Desktop", "Cancel"));
	}

	private static Component owner(Component parent) {
		return parent != null ? parent : topLevelFrame;
	}

	public static int showOptionDialog(Component parent, Object message, String title, int optionType,
			int messageType, Icon icon, Object[] options, Object initialValue) {
		return JOptionPane.showOptionDialog(owner(parent), message, title, optionType, messageType, icon,
				options, initialValue);
	}

	public static int showConfirmDialog(Component parent, Object message, String title, int optionType,
			int messageType) {
		return JOptionPane.showConfirmDialog(owner(parent), message, title, optionType, messageType);
	}

	public static void showMessageDialog(Component parent, Object message, String title, int messageType) {
		JOptionPane.showMessageDialog(owner(parent), message, title, messageType);
	}
}
