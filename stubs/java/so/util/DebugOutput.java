// Stand-in for the framework's debug output: switched by the -d command line options.
package so.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DebugOutput {

	private static PrintStream out;
	// The debug file opened here; closed when the output changes again.
	private static PrintStream file;

	// "-dnull" turns the output off, "-d" sends it to stdout, "-dFILE" to FILE.
	public static String[] addFromCommandLine(String[] args) {
		List<String> rest = new ArrayList<String>();
		for (String arg : args) {
			if (!arg.startsWith("-d")) {
				rest.add(arg);
				continue;
			}
			if (file != null) {
				file.close();
				file = null;
			}
			out = null;
			if (arg.equals("-d")) {
				out = System.out;
			} else if (!arg.equals("-dnull")) {
				try {
					file = new PrintStream(new FileOutputStream(arg.substring(2)), true);
					out = file;
				} catch (IOException ex) {
					Logger.getLogger(DebugOutput.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
		}
		return rest.toArray(new String[rest.size()]);
	}

	public static void print(String message) {
		PrintStream o = out;
		if (o != null) {
			o.println(message);
		}
	}

	public static void warning(String message) {
		print("WARNING: " + message);
	}

	public static void error(String message) {
		System.err.println("ERROR: " + message);
	}
}
