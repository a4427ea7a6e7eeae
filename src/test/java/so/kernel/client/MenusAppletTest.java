/*
 * Hosts AppletMain with a stub whose document base is the help index and whose code base is the
 * local server, then logs alice in on that desktop. It checks that help resolves against the
 * document base. It then disconnects with Ctrl+Alt+H, cancels the login dialog, and waits for the
 * applet to show the end code. The test passes only if the later goodBye call throws
 * AppletGoodbyeException.
 */
package so.kernel.client;

import static org.junit.Assert.assertEquals;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;

import so.kernel.core.exceptions.AppletGoodbyeException;

/** The applet start as the README hosts it; the session ends in frameClosed. */
public class MenusAppletTest {

	@Test(expected = AppletGoodbyeException.class)
	public void appletRunsTheSessionThenDisconnectCancelEndsIt() throws Exception {
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		TestSupport.server = TestSupport.startServer(new File("stubs/server"));
		final URL doc = new URL(TestSupport.HELP + "index.html");
		final URL code = new URL("http://localhost:" + TestSupport.port + "/");
		final AppletMain applet = new AppletMain();
		applet.setStub(new AppletStub() {
			public boolean isActive() {
				return true;
			}

			public URL getDocumentBase() {
				return doc;
			}

			public URL getCodeBase() {
				return code;
			}

			public String getParameter(String name) {
				return null;
			}

			public AppletContext getAppletContext() {
				return null;
			}

			public void appletResize(int width, int height) {
			}
		});
		applet.init();
		// Stored in MenusTest.desk so that MenusTest.act fires keys on this desktop.
		MenusTest.desk = TestSupport.desktop(TestSupport.loginDialog(), "alice", "alice");
		assertEquals(doc, Help.getURL("index.html"));

		// Disconnect, then Cancel: code 4 ends in frameClosed; a non-zero code throws.
		MenusTest.act(new int[]{KeyEvent.VK_H, MenusTest.CA});
		TestSupport.press(TestSupport.loginDialog(), "Cancel");
		// texts gathers the applet's JLabel texts, so this waits for the closing message drawn in
		// the applet itself.
		TestSupport.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				return TestSupport.texts(applet).contains("Session ended (code 4)");
			}
		});
		// The session has already ended here; the expected AppletGoodbyeException must come from
		// this call.
		DesktopMain.goodBye(13);
	}
}
