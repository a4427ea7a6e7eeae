// Stand-in for the framework's format dictionary: format name -> pattern.
package so.kernel.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.TreeMap;

public class CommonFormatDictionary implements Serializable {

	private static final long serialVersionUID = 1L;
	// Sorted, so equal dictionaries give equal bytes and equal cache hashes.
	private TreeMap<String, String> formats = new TreeMap<String, String>();

	public void put(String name, String pattern) {
		formats.put(name, pattern);
	}

	public String get(String name) {
		return formats.get(name);
	}

	public byte[] getAsBytes() {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try {
			ObjectOutputStream out = new ObjectOutputStream(b);
			out.writeObject(formats);
			out.close();
		} catch (IOException ex) {
			// a byte array does not fail
			throw new IllegalStateException(ex);
		}
		return b.toByteArray();
	}

	@SuppressWarnings("unchecked")
	public void setAsBytes(byte[] data) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
		formats = (TreeMap<String, String>) in.readObject();
	}
}
