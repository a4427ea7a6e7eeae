// Stand-in for the framework's file-system table store: creates its base directory.
package so.kernel.core.db.fs;

import java.io.File;

public class FSTableManager {

	public static void init() {
		new File(System.getProperty("so.kernel.core.db.fs.spi.basedir")).mkdirs();
	}
}
