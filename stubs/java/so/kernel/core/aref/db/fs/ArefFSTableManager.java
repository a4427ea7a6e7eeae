// Stand-in for the framework's file-system store of reference buffers: creates its base directory.
package so.kernel.core.aref.db.fs;

import java.io.File;

public class ArefFSTableManager {

	public static void init() {
		new File(System.getProperty("so.kernel.core.aref.db.fs.spi.basedir")).mkdirs();
	}
}
