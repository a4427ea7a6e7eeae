// Stand-in for the framework's action wrapper: delegates to an action and maps Action.SELECTED_KEY to "selected".
package so.swing.actions;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.Action;

public class SOAction implements Action {

	private final Action delegate;
	private final PropertyChangeSupport support = new PropertyChangeSupport(this);

	public SOAction(Action delegate) {
		this.delegate = delegate;
		// Re-fired as ours; "selected" also as SELECTED_KEY so check-box items follow it.
		delegate.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				support.firePropertyChange(e.getPropertyName(), e.getOldValue(), e.getNewValue());
				if ("selected".equals(e.getPropertyName())) {
					support.firePropertyChange(SELECTED_KEY, e.getOldValue(), e.getNewValue());
				}
			}
		});
	}

	private static String map(String key) {
		return SELECTED_KEY.equals(key) ? "selected" : key;
	}

	public Object getValue(String key) {
		return delegate.getValue(map(key));
	}

	public void putValue(String key, Object value) {
		delegate.putValue(map(key), value);
	}

	public boolean isEnabled() {
		return delegate.isEnabled();
	}

	public void setEnabled(boolean b) {
		delegate.setEnabled(b);
	}

	public void actionPerformed(ActionEvent e) {
		delegate.actionPerformed(e);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		support.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		support.removePropertyChangeListener(listener);
	}
}
