// Stand-in for the framework's interface of objects saved with the desktop.
package so.kernel.core.persistence;

import java.io.IOException;

public interface DesktopObject {

	void saveDesktop(DesktopOutputStream sos) throws IOException;

	void loadDesktop(DesktopInputStream sis) throws IOException, ClassNotFoundException;
}
