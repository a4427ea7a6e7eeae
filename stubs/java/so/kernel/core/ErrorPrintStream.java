// Stand-in for the framework's error stream: every line goes to the given stream headed by a title.
package so.kernel.core;

import java.io.PrintStream;

public class ErrorPrintStream extends PrintStream {

	private final byte[] prefix;
	private boolean lineStart = true;

	public ErrorPrintStream(PrintStream out, String title) {
		super(out, true);
		prefix = (title + ": ").getBytes();
	}

	@Override
	public synchronized void write(int b) {
		if (lineStart) {
			super.write(prefix, 0, prefix.length);
		}
		super.write(b);
		lineStart = b == '\n';
	}

	// PrintStream's print methods all end up here.
	@Override
	public synchronized void write(byte[] buf, int off, int len) {
		for (int i = off; i < off + len; i++) {
			write(buf[i]);
		}
	}
}
