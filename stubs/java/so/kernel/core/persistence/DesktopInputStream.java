// Stand-in for the framework's desktop reader; the counterpart of DesktopOutputStream.
package so.kernel.core.persistence;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

public class DesktopInputStream extends DataInputStream {

	private final Deque<InputStream> outer = new ArrayDeque<InputStream>();
	private final Map<Class<?>, Integer> versions = new HashMap<Class<?>, Integer>();

	public DesktopInputStream(InputStream in) {
		super(in);
	}

	// The whole block is taken from the outer stream now, so endBlock skips whatever is left unread.
	public void beginBlock() throws IOException {
		byte[] block = new byte[readInt()];
		readFully(block);
		outer.push(in);
		in = new ByteArrayInputStream(block);
	}

	public void endBlock() {
		in = outer.pop();
	}

	// A newer writer only appends inside its blocks, so a newer stored version is read as far as known.
	public void setCurrentClassVersion(Class<?> clazz, int currentVersion) throws IOException {
		versions.put(clazz, readInt());
	}

	public boolean checkVersion(Class<?> clazz, int version, ComparisonType type) {
		Integer stored = versions.get(clazz);
		return type.holds(stored == null ? 0 : stored, version);
	}

	public Object readObject() throws IOException, ClassNotFoundException {
		int marker = readByte();
		if (marker == DesktopOutputStream.NULL) {
			return null;
		}
		Object o;
		if (marker == DesktopOutputStream.DESKTOP_OBJECT) {
			Class<?> clazz = Class.forName(readUTF());
			try {
				// The class may be private (a nested wrapper).
				Constructor<?> c = clazz.getDeclaredConstructor();
				c.setAccessible(true);
				o = c.newInstance();
			} catch (ReflectiveOperationException ex) {
				throw new IOException("Cannot create " + clazz.getName(), ex);
			}
			beginBlock();
			((DesktopObject) o).loadDesktop(this);
		} else {
			beginBlock();
			o = new ObjectInputStream(in).readObject();
		}
		endBlock();
		return o;
	}
}
