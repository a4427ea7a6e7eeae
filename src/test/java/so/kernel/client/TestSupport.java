package so.kernel.client;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import so.kernel.core.ClientReferenceTablesManager;
import so.kernel.server.Server;

/**
 * Shared by the tests: the server stand-in in-process, the client in a child JVM or in this one, and a few
 * ways to find and press Swing components.
 */
public class TestSupport {

	static final String HELP = new File("help").getAbsoluteFile().toURI().toString();

	static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/** The port of the server started last. */
	static int port;

	static Server startServer(File dataDir) throws Exception {
		port = freePort();
		return Server.start(port, dataDir);
	}

	/** A field's value, read past its access. */
	static Object get(Class<?> c, String field, Object o) throws Exception {
		Field f = c.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The reference table the client holds under that name, or null. */
	static Object table(String name) throws Exception {
		return ((Map<?, ?>) get(ClientReferenceTablesManager.class, "tables", null)).get(name);
	}

	/** Runs TestSupport.main in a child JVM; answers its exit code (-1 when it outlasts the timeout) and output. */
	static Object[] runChild(long timeoutMs, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Duser.home=" + Files.createTempDirectory("home"), "-cp",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), TestSupport.class.getName()));
		cmd.addAll(Arrays.asList(args));
		File out = File.createTempFile("child", ".txt");
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
		boolean ended = p.waitFor(timeoutMs, TimeUnit.MILLISECONDS);
		if (!ended) {
			p.destroyForcibly();
		}
		return new Object[]{ended ? p.exitValue() : -1, new String(Files.readAllBytes(out.toPath()))};
	}

	/** The child JVM's client: it answers every option pane with its first button and prints its message. */
	public static void main(String[] args) throws Exception {
		final PrintStream out = System.out;
		Thread watcher = new Thread() {
			public void run() {
				while (true) {
					try {
						Thread.sleep(200);
						JOptionPane pane = find(JOptionPane.class, null);
						if (pane != null && pane.isShowing()) {
							out.println("DIALOG: " + pane.getMessage());
							press(pane, null);
						}
					} catch (Exception ex) {
						// the windows change under us; look again
					}
				}
			}
		};
		watcher.setDaemon(true);
		watcher.start();
		DesktopMain.main(args);
	}

	static Window window(Class<?> type) {
		for (Window w : Window.getWindows()) {
			if (type.isInstance(w) && w.isShowing()) {
				return w;
			}
		}
		return null;
	}

	/** The first component of that type under root, or in the first showing window that holds one when root is null. */
	@SuppressWarnings("unchecked")
	static <T> T find(Class<T> type, Container root) {
		if (root == null) {
			for (Window w : Window.getWindows()) {
				T t = find(type, w);
				if (t != null && w.isShowing()) {
					return t;
				}
			}
			return null;
		}
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) {
				return (T) c;
			}
			if (c instanceof Container) {
				T t = find(type, (Container) c);
				if (t != null) {
					return t;
				}
			}
		}
		if (root instanceof javax.swing.JMenu) {
			return find(type, ((javax.swing.JMenu) root).getPopupMenu());
		}
		return null;
	}

	static String texts(Container root) {
		StringBuilder sb = new StringBuilder();
		for (Component c : root.getComponents()) {
			if (c instanceof JLabel && ((JLabel) c).getText() != null) {
				sb.append(((JLabel) c).getText()).append('|');
			} else if (c instanceof Container) {
				sb.append(texts((Container) c));
			}
		}
		return sb.toString();
	}

	/** Presses the button with that text under root, or the first button when text is null. */
	static void press(Container root, String text) throws Exception {
		final AbstractButton b = button(root, text);
		if (b == null) {
			throw new AssertionError("no button " + text);
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				b.doClick();
			}
		});
	}

	static AbstractButton button(Container root, String text) {
		for (Component c : root.getComponents()) {
			if (c instanceof AbstractButton && (text == null || text.equals(((AbstractButton) c).getText()))) {
				return (AbstractButton) c;
			}
			if (c instanceof Container) {
				AbstractButton b = button((Container) c, text);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	static void type(final JTextComponent field, final String text) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				field.setText(text);
			}
		});
	}

	static <T> T waitFor(long ms, Callable<T> c) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			T t = c.call();
			if (t != null && !Boolean.FALSE.equals(t)) {
				return t;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}

	/** The option pane showing now, waited for. */
	static JOptionPane optionPane() throws Exception {
		return waitFor(15000, new Callable<JOptionPane>() {
			public JOptionPane call() {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing()) {
						JOptionPane p = find(JOptionPane.class, w);
						if (p != null) {
							return p;
						}
					}
				}
				return null;
			}
		});
	}

	static Server server;
	static ExitTrap trap;

	/**
	 * Starts the server stand-in and then the client in this JVM, as the README starts them, and waits
	 * for the login dialog to ask for the user. System.exit is trapped and its code kept in trap.
	 */
	static LoginDialog startClient() throws Exception {
		if (server == null) {
			server = startServer(new File("stubs/server"));
			System.setProperty("user.home", Files.createTempDirectory("home").toString());
			trap = new ExitTrap();
			System.setSecurityManager(trap);
		}
		new Thread("client main") {
			public void run() {
				DesktopMain.main(new String[]{HELP, "//localhost:" + port + "/", "-dtarget/client-debug.log"});
			}
		}.start();
		return loginDialog();
	}

	/** The login dialog once it takes input: modalDialog has enabled OK and made it the default button. */
	static LoginDialog loginDialog() throws Exception {
		return waitFor(60000, new Callable<LoginDialog>() {
			public LoginDialog call() {
				LoginDialog d = (LoginDialog) window(LoginDialog.class);
				JButton ok = d == null ? null : d.getRootPane().getDefaultButton();
				return DesktopMain.isUserLoging() && ok != null && ok.isEnabled() ? d : null;
			}
		});
	}

	/** Types the name and password into the login dialog and presses OK. */
	static void login(LoginDialog dlg, String user, String password) throws Exception {
		type(find(JTextField.class, dlg), user);
		type(find(JPasswordField.class, dlg), password);
		press(dlg, "OK");
	}

	/** Logs in and waits for the desktop, once its load and the tasks that posted are done. */
	static DesktopMain desktop(LoginDialog dlg, String user, String password) throws Exception {
		login(dlg, user, password);
		waitFor(60000, new Callable<Boolean>() {
			public Boolean call() {
				return DesktopMain.desktopReady() && !loading();
			}
		});
		Resources.waitEDT();
		return DesktopMain.instance;
	}

	/** True while a thread runs DesktopMain's init or load, or preloads the reference tables. */
	static boolean loading() {
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			if ((t.getKey().getName() + Arrays.toString(t.getValue())).matches("(?s)Preload.*|.*DesktopMain\\.(init|load)\\(.*")) {
				return true;
			}
		}
		return false;
	}

	/** Runs on the EDT and waits for it. */
	static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** Records System.exit codes instead of exiting, so a test can see them. */
	static class ExitTrap extends SecurityManager {
		volatile Integer code;

		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkExit(int status) {
			// Only the client's exits are kept; the test runner's own exit goes through.
			for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
				if (e.getClassName().startsWith("so.kernel.client.") && !e.getClassName().startsWith(TestSupport.class.getName())) {
					code = status;
					throw new SecurityException("exit " + status);
				}
			}
		}
	}
}
