package so.kernel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import so.kernel.server.Server;

/** [BUILD] The client's start up to the login dialog, each job in a child JVM as a user starts it. */
public class ClientStartTest {

	@Test
	public void wrongArgumentCountPrintsUsageAndExits24() throws Exception {
		Object[] none = TestSupport.runChild(60000, "close");
		assertEquals(none[1].toString(), 24, none[0]);
		assertTrue(none[1].toString().contains("Syntax java so.kernel.client.DesktopMain"));
		Object[] four = TestSupport.runChild(60000, "close", "a", "b", "c", "d");
		assertEquals(four[1].toString(), 24, four[0]);
	}

	@Test
	public void noServerShowsNetworkProblemAndExits12() throws Exception {
		Object[] r = TestSupport.runChild(60000, "close", TestSupport.HELP,
				"//localhost:" + TestSupport.freePort() + "/", "-d");
		assertTrue(r[1].toString(), r[1].toString().contains("DIALOG: Network problem: Server not found"));
		assertEquals(r[1].toString(), 12, r[0]);
	}

	@Test
	public void loginDialogShowsApplicationNameAndProgress() throws Exception {
		Server server = TestSupport.startServer(new File("stubs/server"));
		try {
			Object[] r = TestSupport.runChild(60000, "login=Document Desk", TestSupport.HELP,
					"//localhost:" + server.getPort() + "/", "-d");
			assertEquals(r[1].toString(), 0, r[0]);
			assertTrue(r[1].toString(), r[1].toString().contains("Document Desk"));
		} finally {
			server.stop();
		}
	}
}
