/*
 * Holds named desktop settings in one shared instance whose constructor seeds the defaults. Typed
 * static accessors read and write them. saveDesktop and loadDesktop store the settings as one
 * block: a count, then name/value pairs. A load accepts only names that currently hold a non-null
 * value, and clearVariables swaps in a fresh default instance.
 */
package so.kernel.client;

import java.awt.Frame;
import java.awt.Point;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import so.kernel.core.persistence.DesktopInputStream;
import so.kernel.core.persistence.DesktopOutputStream;

// Named desktop settings, saved with the desktop.
public class DesktopProperties {

	private static DesktopProperties instance = new DesktopProperties();
	/**
	 * Insertion order is kept, so a save writes the defaults in constructor order, with names
	 * added later by setValue after them.
	 */
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	private DesktopProperties() {
		values.put("tooltips", Boolean.TRUE);
		values.put("smartMousePointer", Boolean.FALSE);
		values.put("maximizeOnLogin", Boolean.FALSE);
		values.put("globalScale", 100);
		values.put("maximized", Boolean.FALSE);
		values.put("#scrollAreaViewPosition", new Point());
	}

	public static DesktopProperties getInstance() {
		return instance;
	}

	public synchronized Object getValue(String name) {
		return values.get(name);
	}

	public synchronized void setValue(String name, Object value) {
		values.put(name, value);
	}

	/**
	 * Builds a throwaway default instance to read the name's default back; a name with no default
	 * becomes null, which a later loadDesktop then ignores.
	 */
	public synchronized void reinitValue(String name) {
		values.put(name, new DesktopProperties().values.get(name));
	}

	public static boolean isTooltipsEnabled() {
		return Boolean.TRUE.equals(instance.getValue("tooltips"));
	}

	public static boolean isSmartMousePointer() {
		return Boolean.TRUE.equals(instance.getValue("smartMousePointer"));
	}

	public static void setSmartMousePointer(boolean b) {
		instance.setValue("smartMousePointer", b);
	}

	public static boolean isMaximizeOnLog() {
		return Boolean.TRUE.equals(instance.getValue("maximizeOnLogin"));
	}

	/**
	 * Unboxes the stored value, 100 by default, so it expects an Integer under this name.
	 */
	public static int getGlobalScale() {
		return (Integer) instance.getValue("globalScale");
	}

	public static void getMaximizedPropertiesFromDesktopPreferences() {
		if (Boolean.TRUE.equals(instance.getValue("maximized"))) {
			DesktopMain.instance.setExtendedState(Frame.MAXIMIZED_BOTH);
		}
	}

	public static void saveDesktop(DesktopOutputStream sos) throws IOException {
		// Refreshes maximized from the frame right before writing; MAXIMIZED_BOTH is tested as a
		// bit because the extended state can combine several flags.
		instance.setValue("maximized", (DesktopMain.instance.getExtendedState() & Frame.MAXIMIZED_BOTH) != 0);
		// Held across the whole write, so no synchronized setValue can change the map in the
		// middle of the loop.
		synchronized (instance) {
			sos.beginBlock();
			sos.writeInt(instance.values.size());
			for (Map.Entry<String, Object> e : instance.values.entrySet()) {
				sos.writeUTF(e.getKey());
				sos.writeObject(e.getValue());
			}
			sos.endBlock();
		}
	}

	public static void loadDesktop(DesktopInputStream sis) throws IOException, ClassNotFoundException {
		sis.beginBlock();
		// The count written first drives the loop; a count of zero or less reads no pairs but
		// still closes the block.
		for (int n = sis.readInt(); n > 0; n--) {
			String name = sis.readUTF();
			Object value = sis.readObject();
			// Names this client does not know are dropped.
			if (instance.getValue(name) != null) {
				instance.setValue(name, value);
			}
		}
		sis.endBlock();
	}

	/**
	 * Replaces the instance instead of clearing it, so anyone still holding the old object from
	 * getInstance keeps its values.
	 */
	public static void clearVariables() {
		instance = new DesktopProperties();
	}
}
