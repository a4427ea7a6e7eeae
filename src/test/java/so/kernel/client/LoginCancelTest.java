package so.kernel.client;

import static org.junit.Assert.assertEquals;

import java.awt.event.WindowEvent;
import java.util.concurrent.Callable;

import org.junit.Test;

/** [LOGIN] Closing the login dialog, as Cancel does, exits with code 3. */
public class LoginCancelTest {

	@Test
	public void closingTheLoginDialogExits3() throws Exception {
		LoginDialog dlg = TestSupport.startClient();
		dlg.dispatchEvent(new WindowEvent(dlg, WindowEvent.WINDOW_CLOSING));
		assertEquals(3, TestSupport.waitFor(30000, new Callable<Integer>() {
			public Integer call() {
				return TestSupport.trap.code;
			}
		}).intValue());
	}
}
