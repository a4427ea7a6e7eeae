// Stand-in for the framework's hook action: calls target.method(ActionEvent) by reflection.
package so.swing.actions;

import java.awt.event.ActionEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Icon;

public class HookAction extends AbstractAction {

	private final Object target;
	private final String method;

	public HookAction(String name, Object target, String method) {
		this(name, null, target, method);
	}

	public HookAction(String name, Icon icon, Object target, String method) {
		super(name, icon);
		this.target = target;
		this.method = method;
	}

	public void actionPerformed(ActionEvent e) {
		try {
			find(target.getClass()).invoke(target, e);
		} catch (InvocationTargetException ex) {
			Logger.getLogger(HookAction.class.getName()).log(Level.SEVERE, null, ex.getCause());
		} catch (Exception ex) {
			Logger.getLogger(HookAction.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	// The handlers are package-private and may be declared in a superclass of the target's class.
	private Method find(Class<?> c) throws NoSuchMethodException {
		try {
			Method m = c.getDeclaredMethod(method, ActionEvent.class);
			m.setAccessible(true);
			return m;
		} catch (NoSuchMethodException ex) {
			if (c.getSuperclass() == null) {
				throw ex;
			}
			return find(c.getSuperclass());
		}
	}
}
