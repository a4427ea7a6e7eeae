// Stand-in for the framework's binder shortcut: what the document library shows and opens.
package so.kernel.core;

import java.io.Serializable;

public class BinderShortcut implements Serializable {

	private static final long serialVersionUID = 1L;
	private int shortcutId;
	private final String caption;
	private final String binderName;
	private final String binderClass;
	private final String clientBinderClass;
	private final String visualBinderClass;
	private final DocumentKey[] keys;
	private final String icon;
	private final String typeCaption;

	public BinderShortcut(String caption, String binderName, String binderClass, String clientBinderClass,
			String visualBinderClass, DocumentKey[] keys, String icon, String typeCaption) {
		this.caption = caption;
		this.binderName = binderName;
		this.binderClass = binderClass;
		this.clientBinderClass = clientBinderClass;
		this.visualBinderClass = visualBinderClass;
		this.keys = keys;
		this.icon = icon;
		this.typeCaption = typeCaption;
	}

	public int getShortcutId() {
		return shortcutId;
	}

	public void setShortcutId(int shortcutId) {
		this.shortcutId = shortcutId;
	}

	public String getCaption() {
		return caption;
	}

	public String getBinderName() {
		return binderName;
	}

	public String getClientBinderClass() {
		return clientBinderClass;
	}

	public Class<?> getVisualBinderClass() {
		try {
			return Class.forName(visualBinderClass);
		} catch (ClassNotFoundException ex) {
			return null;
		}
	}

	public String getIcon() {
		return icon;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof BinderShortcut && ((BinderShortcut) o).shortcutId == shortcutId;
	}

	@Override
	public int hashCode() {
		return shortcutId;
	}
}
