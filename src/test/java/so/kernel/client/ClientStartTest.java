package so.kernel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The client's start without a login dialog, each test in a child JVM as a user starts it. */
public class ClientStartTest {

	@Test
	public void wrongArgumentCountPrintsUsageAndExits24() throws Exception {
		Object[] none = TestSupport.runChild(60000);
		assertEquals(none[1].toString(), 24, none[0]);
		assertTrue(none[1].toString().contains("Syntax java so.kernel.client.DesktopMain"));
	}

	@Test
	public void noServerShowsNetworkProblemAndExits12() throws Exception {
		Object[] r = TestSupport.runChild(60000, TestSupport.HELP,
				"//localhost:" + TestSupport.freePort() + "/", "-d");
		assertTrue(r[1].toString(), r[1].toString().contains("DIALOG: Network problem: Server not found"));
		assertEquals(r[1].toString(), 12, r[0]);
	}
}
