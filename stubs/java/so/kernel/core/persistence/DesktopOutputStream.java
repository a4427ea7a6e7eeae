// Stand-in for the framework's desktop writer. A block is gathered apart and written length-first, so a
// reader can skip what it does not know.
package so.kernel.core.persistence;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

public class DesktopOutputStream extends DataOutputStream {

	static final int NULL = 0;
	static final int DESKTOP_OBJECT = 1;
	static final int SERIALIZED = 2;

	private final Deque<OutputStream> outer = new ArrayDeque<OutputStream>();

	public DesktopOutputStream(OutputStream out) {
		super(out);
	}

	public void beginBlock() {
		outer.push(out);
		out = new ByteArrayOutputStream();
	}

	public void endBlock() throws IOException {
		ByteArrayOutputStream block = (ByteArrayOutputStream) out;
		out = outer.pop();
		writeInt(block.size());
		block.writeTo(out);
	}

	public void setVersion(Class<?> clazz, int version) throws IOException {
		writeInt(version);
	}

	public void writeObject(Object o) throws IOException {
		if (o == null) {
			writeByte(NULL);
			return;
		}
		if (o instanceof DesktopObject) {
			writeByte(DESKTOP_OBJECT);
			writeUTF(o.getClass().getName());
			beginBlock();
			((DesktopObject) o).saveDesktop(this);
		} else {
			writeByte(SERIALIZED);
			beginBlock();
			ObjectOutputStream oos = new ObjectOutputStream(out);
			oos.writeObject(o);
			oos.flush();
		}
		endBlock();
	}
}
