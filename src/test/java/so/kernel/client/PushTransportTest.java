/*
 * Covers two transport cases. In the first, the stub server data is copied to a temporary
 * directory, a licence limit of one user is appended, and a signalling channel takes that one
 * place. A client in a child JVM, whose watcher prints each dialog, must then report the limit and
 * exit with code 14. In the second, bob logs in, client log records and disconnect events are
 * collected, and the server is stopped. The first find must report the disconnect and then a
 * ServerTemporaryOutException; the second find must try a reconnect first.
 */
package so.kernel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

import so.kernel.core.ConnectionToServer;
import so.kernel.core.events.special.ConnectionToServerListener;
import so.kernel.server.Server;
import so.rmi.transport.client.ClientTransportLayer;

/** The transport: refused channel, server stopped in a session. */
public class PushTransportTest {

	@Test
	public void clientOverMaxUserIsToldWhyAndExits14() throws Exception {
		File dir = Files.createTempDirectory("server").toFile();
		for (File f : new File("stubs/server").listFiles()) {
			Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
		}
		// The leading newline keeps the appended key on its own line.
		Files.write(new File(dir, "license.properties").toPath(), "\nMaxUser=1\n".getBytes(), StandardOpenOption.APPEND);
		Server s = TestSupport.startServer(dir);
		// The one place the licence allows.
		new ClientTransportLayer().establishSignallingChannel("localhost", TestSupport.port);
		// The child gets 90 s; runChild gives -1 as the code if it runs longer.
		Object[] r = TestSupport.runChild(90000, TestSupport.HELP, "//localhost:" + TestSupport.port + "/");
		// Stopped before the assertions, so a failing check still leaves no server running.
		s.stop();
		assertTrue((String) r[1], ((String) r[1]).contains("DIALOG: The maximum number of users (1) has been reached."));
		assertEquals(14, r[0]);
	}

	@Test(timeout = 90000)
	public void stoppedServerIsReportedThenReconnectIsTried() throws Exception {
		TestSupport.desktop(TestSupport.startClient(), "bob", "bob");
		final List<String> got = new CopyOnWriteArrayList<String>();
		Logger.getLogger("").addHandler(new Handler() {
			public void publish(LogRecord r) {
				// not the transport's reader threads
				if (r.getLoggerName().startsWith("so.kernel.client.")) {
					got.add(r.getSourceMethodName() + ":" + r.getThrown().getClass().getSimpleName());
				}
			}

			public void flush() {
			}

			public void close() {
			}
		});
		ConnectionToServerImpl.addConnectionToServerListener(new ConnectionToServerListener() {
			public void connect(ConnectionToServer c) {
			}

			public void disconnect(ConnectionToServer c) {
				got.add("disconnect");
			}

			public void login(ConnectionToServer c) {
			}

			public void logoff(ConnectionToServer c) {
			}
		});
		TestSupport.server.stop();
		// The first call after the stop produces the disconnect event and the find failure.
		ClientTransactionManager.find(null, 101, null, null);
		assertEquals("[disconnect, find:ServerTemporaryOutException]", got.toString());
		got.clear();
		ClientTransactionManager.find(null, 101, null, null);
		// The second call first tries to reconnect, which the stopped server refuses.
		assertEquals("[reconnect:ConnectException, find:ServerTemporaryOutException]", got.toString());
	}
}
