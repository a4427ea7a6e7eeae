package so.kernel.client;

import static org.junit.Assert.assertEquals;

import java.awt.event.WindowEvent;
import java.util.concurrent.Callable;

import org.junit.Test;

/** A login the server fails says why; closing the login dialog, as Cancel does, exits with code 3. */
public class LoginCancelTest {

	@Test
	public void failedLoginSaysWhyClosingExits3() throws Exception {
		LoginDialog dlg = TestSupport.startClient();
		TestSupport.server.command("shutdown");
		TestSupport.login(dlg, "alice", "alice");
		assertEquals("The server is shutting down.", TestSupport.optionPane().getMessage());
		TestSupport.press(TestSupport.optionPane(), null);
		dlg.dispatchEvent(new WindowEvent(dlg, WindowEvent.WINDOW_CLOSING));
		assertEquals(3, TestSupport.waitFor(30000, new Callable<Integer>() {
			public Integer call() {
				return TestSupport.trap.code;
			}
		}).intValue());
	}
}
