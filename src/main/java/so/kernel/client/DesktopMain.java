/*
 * Runs the desktop client. main reads the arguments and system properties, builds the single
 * DesktopMain frame and calls init; init connects to the server and logs in through the login
 * dialog, and load then builds the desktop, restores the saved layout and shows the frame. Most
 * state is static and shared through the instance field, the connection and clientProperties, so
 * connection() must run before any getString or getProperty call, and login() must run before
 * load(). Server callbacks come in through recieveCallbackEvent and notifyClient. Menu commands
 * are actions in a custom ActionMap, tied to the jMenuItem and toolbar handler methods, while
 * logoff and goodBye tear the session down and reInit builds it again for a new login.
 */
package so.kernel.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.URL;
import java.rmi.RemoteException;
import java.rmi.server.RMISocketFactory;
import java.security.AccessController;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivilegedAction;
import java.security.Security;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.net.ssl.SSLContext;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BoxLayout;
import javax.swing.FocusManager;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.SoftBevelBorder;

import so.i18n.IntlFormat;
import so.i18n.IntlObj;
import so.i18n.MultiLinguisticListener;
import so.i18n.locale.Initializer;
import so.kernel.Global;
import so.kernel.Util;
import so.kernel.client.cache.LocalCache;
import so.kernel.client.cache.ResourceCache;
import so.kernel.client.cert.jndi.X509ObjFactory;
import so.kernel.client.desktop.DesktopSkin;
import so.kernel.client.desktop.Sheet;
import so.kernel.client.desktop.SheetComponent;
import so.kernel.client.desktop.SheetManager;
import so.kernel.client.desktop.factories.AbstractDLFactory;
import so.kernel.client.desktop.factories.AbstractDesktopFactory;
import so.kernel.client.mail.VDMail;
import so.kernel.client.screensaver.ScreenSaver;
import so.kernel.client.screensaver.ScreenSaverRegistryImpl;
import so.kernel.client.skinParsers.ClientSkinProperties;
import so.kernel.client.ssl.ClientTrustKeyManager;
import so.kernel.client.ssl.UserKeyManager;
import so.kernel.client.taskbar.InternalFrameToolbar;
import so.kernel.client.taskbar.ktl.KTLHandlerAdapter;
import so.kernel.core.Binder;
import so.kernel.core.BinderShortcut;
import so.kernel.core.ClientBinderInfo;
import so.kernel.core.ClientReferenceTablesManager;
import so.kernel.core.CommonFormatDictionary;
import so.kernel.core.ConnectionToServer;
import so.kernel.core.DataSet;
import so.kernel.core.DesktopInfo;
import so.kernel.core.DesktopRecord;
import so.kernel.core.Document;
import so.kernel.core.DocumentKey;
import so.kernel.core.Drawer;
import so.kernel.core.ErrorPrintStream;
import so.kernel.core.ReferenceObject;
import so.kernel.core.aref.db.fs.ArefFSTableManager;
import so.kernel.core.cache.LocalCacheItem;
import so.kernel.core.callback.NotifyListener;
import so.kernel.core.callback.NotifySupport;
import so.kernel.core.client.callback.CRTM_CallbackListener;
import so.kernel.core.client.facets.AbstractVisualFacet;
import so.kernel.core.db.fs.FSTableManager;
import so.kernel.core.events.AfterSSPEvent;
import so.kernel.core.events.BrokerEvent;
import so.kernel.core.events.NotifyEvent;
import so.kernel.core.events.QueryManagerEvent;
import so.kernel.core.events.ReplyEvent;
import so.kernel.core.events.ServerEvent;
import so.kernel.core.exceptions.AppletGoodbyeException;
import so.kernel.core.exceptions.ServerTemporaryOutException;
import so.kernel.core.exceptions.ShutdownException;
import so.kernel.core.format.SharedFormatDictionary;
import so.kernel.core.mail.InnerMail;
import so.kernel.core.persistence.ComparisonType;
import so.kernel.core.persistence.DesktopInputStream;
import so.kernel.core.persistence.DesktopObject;
import so.kernel.core.persistence.DesktopOutputStream;
import so.rmi.transport.Handler;
import so.rmi.transport.client.ClientTransportLayer;
import so.swing.IconResourcer;
import so.swing.KOptionPane;
import so.swing.LocaleUtil;
import so.swing.actions.EmptyLngAction;
import so.swing.actions.HookAction;
import so.swing.actions.SOAction;
import so.swing.scale.ScaleManager;
import so.swing.scale.ScaleNode;
import so.util.Bool;
import so.util.DebugOutput;
import so.util.collections.ListenableCollection;
import so.util.collections.ListenableCollections;
import so.util.nshaper.NumericalManager;

/**
 * <p/>
 * Title: DesktopMain </p>
 * <p/>
 * Description: Main class for the SO Class client </p>
 */
public class DesktopMain extends JFrame
		implements MultiLinguisticListener, ScaleNode {

	private static final long serialVersionUID = 8524331986627168567L;

	//////////////////////
	// BEGIN Login Mode Variables

	static final int LOGIN_CANCEL = -1;
	/**
	 * Outcome codes and phases stored in loginMode. login() counts a login as successful only if
	 * loginMode reads LOGIN_SUCCESS once the modal login dialog returns, and hideLoginDialog ends
	 * the session when it finds LOGIN_CANCEL.
	 */
	static final int LOGIN_FAILED = 0;
	static final int LOGIN_SUCCESS = 1;
	static final int LOGIN_BUSY = 2;
	static final int LOGIN_BEFORE = 100;
	static final int LOGIN_AFTER = 200;
	static final int LOGIN_LOGED = 300;

	/**
	 * Phase of the login sequence. It starts at LOGIN_BEFORE, becomes LOGIN_BUSY inside login(),
	 * LOGIN_AFTER on success and LOGIN_LOGED in hideLoginDialog. cleanVariables sets it back to
	 * LOGIN_BEFORE so a later login() passes its assertion.
	 */
	static int loginMode = LOGIN_BEFORE;

	/**
	 * Inactivity limit in milliseconds: 5*60*1000+4 = 300004. connection() and reconnect() replace
	 * it with UserInactiveTimeOut minutes times 60000 when that property parses to a non-zero
	 * long, so a value of 10 gives 600000.
	 */
	static long userInactiveTimeOut = 5 * 60 * 1000 + 4; // in msec

	// END Login Mode Variables

	private static ListenableCollection<BinderShortcut> allBinderShortcuts =
			ListenableCollections.listenableCollection(new ArrayList<BinderShortcut>());
	/**
	 * List written to and read back from the desktop record by saveDesktop and loadDesktop, with
	 * no other use here.
	 */
	private static List<?> reservedVector = new ArrayList<Object>();

	/**
	 * Starts true and main sets it to false. goodBye ends the JVM only when it is false and
	 * otherwise hands off to AppletMain.
	 */
	public static boolean isApplet = true;

	/**
	 * Webstart
	 */
	public static boolean isWebStart = false;

	/**
	 * Locale used while no frame exists, and the locale chosen when the stored desktop language
	 * code is empty.
	 */
	static Locale defaultLocale = Locale.getDefault();
	/**
	 * Bounds of the screen that holds the frame's graphics configuration, read once at
	 * construction. createMainFrame and initFrame size the frame from screenSize.
	 */
	public Rectangle screenBounds = getGraphicsConfiguration().getBounds();
	public Dimension screenSize = new Dimension(screenBounds.width, screenBounds.height);

	/**
	 * Created once when the class loads. Supplies the sheet manager, taskbar, toolbar, menu bar,
	 * wait label and border panels that the frame is built from.
	 */
	private static DesktopSkin desktopSkin = AbstractDesktopFactory.getInstance().createDesktopSkin();
	/**
	 * The single live frame. It is null before createMainFrame and after cleanVariables, which
	 * logoff and the applet path of goodBye both call. Static helpers such as
	 * addJInternalFrameToDesktopPane, getPath and getAllInternalFrame use it directly, so they
	 * need a frame to exist.
	 */
	static DesktopMain instance = null;
	/**
	 * Created lazily by initProgress and kept across logoffs, so reInit reuses the same dialog.
	 */
	private static LoginDialog loginDialog = null;

	/**
	 * Last bounds seen while the frame was not maximized, kept up to date by
	 * defaultWindowResizingListener. saveDesktop stores these bounds, falling back to the current
	 * bounds when none were seen.
	 */
	private Rectangle lastBounds = null;

	// Login Parameters
	static String hostName = null;

	/**
	 * Binders waiting for a server reply, keyed by event id, in a synchronized map.
	 * recieveCallbackEvent removes an entry when it delivers to it, so each registration gets at
	 * most one reply.
	 */
	private static Map<Long, Binder> callbackListener = Collections.synchronizedMap(new HashMap<Long, Binder>());

	/**
	 * True only while logoff() runs, so desktopReady() reports false during teardown.
	 */
	private static boolean logoff = false;

	/**
	 * Set by connection(). reconnect() reuses it whenever it is non-null, and logoff does not
	 * clear it.
	 */
	static ConnectionToServerImpl connection;

	/**
	 * Server-supplied client settings, overlaid with skin values by initSkinClientProperties, or
	 * an empty Properties if loading fails. getString and the typed getters read it, so they need
	 * connection() to have run first.
	 */
	private static Properties clientProperties;

	/**
	 * Screen saver timeout saved and restored with the desktop record; cleanVariables resets it to
	 * 5.
	 */
	public static int screenSaverTimeout = 5;

	/**
	 * Time in milliseconds of the last mouse move or unmodified key press. It stays 0 until
	 * initUserActivityIndicator runs and goes back to 0 in cleanVariables.
	 */
	public static long userActivityIndicator = 0;

	private static String screenSaverPassword = "";

	/**
	 * RMI socket factory chosen by initSSL. connection() and registerWildCard use it, so initSSL
	 * must run first.
	 */
	private static ClientTransportLayer fac;

	private static RejectHandlerImpl rejectHandler = new RejectHandlerImpl();

	/**
	 * Whether the screen saver asks for a password; saved and restored with the desktop record.
	 */
	public static boolean isScreenSaverPassword = false;

	/**
	 * lock "screen"
	 */
	JPanel lockCmp = null;

	/**
	 * layeredPane visibility listener
	 */
	ComponentListener layerPaneListener = null;

	/**
	 * Replaces the frame's action map so that every stored action, including those from
	 * createActions, is wrapped in SOAction unless it already is one. getActionMap returns this
	 * map, so every lookup by key reaches the wrapped actions.
	 */
	private final ActionMap ACTION_MAP = new ActionMap() {
		@Override
		public void put(Object key, Action action) { // inject custom Action implementation
			if (!(action instanceof SOAction)) {
				action = new SOAction(action);
			}
			super.put(key, action);
		}
	};

	/**
	 * Locale in effect before the most recent change; set by setLocale and read through
	 * previousLocale().
	 */
	private Locale previousLocale = null;

	/**
	 * Applies the default component locale and its orientation to the frame. It wraps the frame in
	 * a SheetComponent unless it is already a Sheet, adds it to the frame's sheet manager on the
	 * given layer, and attaches the activity listener so mouse moves over it count as user
	 * activity. Off the event thread it dumps a stack trace and still goes on.
	 */
	public static void addJInternalFrameToDesktopPane(JInternalFrame frame, int layer) {
		if (!SwingUtilities.isEventDispatchThread()) {
			Thread.dumpStack();
		}
		Locale locale = JComponent.getDefaultLocale();
		frame.setLocale(locale);
		frame.applyComponentOrientation(ComponentOrientation.getOrientation(locale));

		Sheet sht;

		if (frame instanceof Sheet) {
			sht = (Sheet) frame;
		} else {
			sht = new SheetComponent(frame);
		}

		// Needs the frame, since the sheet goes into the sheet manager of instance.
		instance.sheetManager.add(sht, layer);

		frame.addMouseMotionListener(activityMouseListener);
	}

	/**
	 * VisualBinder frames use the binder's current layer; any other frame goes on layer 0.
	 */
	public static void addJInternalFrameToDesktopPane(JInternalFrame frame) {
		int layer = 0;
		if (frame instanceof VisualBinder) {
			VisualBinder vb = (VisualBinder) frame;
			layer = vb.getCurrentLayer();
		}

		addJInternalFrameToDesktopPane(frame, layer);
	}

	public static ConnectionToServer getConnection() {
		return connection;
	}

	/**
	 * Null unless a connection exists, is connected and is logged in. getUserId follows the same
	 * rule.
	 */
	public static String getUserName() {
		if (connection != null && connection.isConnected() && connection.isLogin()) {
			return connection.getUserName();
		} else {
			return null;
		}

	}

	public static Integer getUserId() {
		if (connection != null && connection.isConnected() && connection.isLogin()) {
			return connection.getUserId();
		} else {
			return null;
		}

	}

	/**
	 * Code 0 comes from a user exit and asks for confirmation first; a "no" returns without doing
	 * anything. Any other code ends the session without asking. As an applet, non-zero codes throw
	 * AppletGoodbyeException to unwind the caller. As an application, System.exit is called.
	 */
	public static void goodBye(int code) {
		DebugOutput.print(">>> DesktopMain.goodBye(" + code + ")");

		if (code == 0) {
			int answer =
					KOptionPane.showOptionDialog(instance,
							lng("This will end the session, please confirm"),
							lng("Exiting {0}",
									new Object[]{lng(getString("ApplicationName"))}
							),
							JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
			if (answer != JOptionPane.YES_OPTION) return;
		}

		// The usage path (wrong argument count) gets here before the login dialog exists.
		if (loginDialog != null && loginDialog.getFingerprintDirector() != null)
			loginDialog.getFingerprintDirector().release();

		// Only a visible frame is logged off here; its logoff runs cleanVariables, which also
		// clears instance.
		if (desktopVisible()) {
			// Perform the logoff
			instance.logoff();
			instance = null;
		}


		if (isApplet) {

			// Static state is reset before AppletMain is told about the close, and the exception
			// comes last, so both happen for every code.
			cleanVariables();
			AppletMain.instance.frameClosed(code);
			if (code != 0) {
				throw new AppletGoodbyeException(code);
			}
		} else {
			// Java Client
			System.gc();
			System.runFinalization();
			System.exit(code);
		}

	}

	/**
	 * True only while login() has the modal login dialog open.
	 */
	public static boolean isUserLoging() {
		if (loginMode == LOGIN_BUSY) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Called from initFrame after a successful login. A cancelled login ends the session with code
	 * 2; otherwise loginMode must be LOGIN_AFTER, and then the dialog is hidden and the mode
	 * becomes LOGIN_LOGED.
	 */
	public static void hideLoginDialog() {
		if (loginMode == LOGIN_CANCEL) {
			goodBye(2);
		}

		Util._assert(loginMode == LOGIN_AFTER, "Login mode incorrect point 2=" + loginMode);

		loginDialog.concealMe();
		loginMode = LOGIN_LOGED;
	}

	private static void showLoginDialogUser() {
		loginDialog.hideProgress();
		loginDialog.modalDialog();
	}

	/**
	 * Changes the look and feel for the login dialog before the dialog is displayed with its
	 * progress bar.
	 */
	private static void showLoginDialogProgress() {

		LoginDialog.changeDefaultLookAndFeel();

		loginDialog.displayMe();
		loginDialog.showProgress();
	}

	/**
	 * Must run on the event dispatch thread. Any other thread gets an IllegalStateException
	 * instead of the label being updated.
	 */
	static void setStatusLabel(String status) {
		if (!SwingUtilities.isEventDispatchThread()) {
			throw new IllegalStateException("Not a EventDispatchThread");
		}
		getWaitLabel().setText(status);
	}

	/**
	 * Copies each system property whose key starts with "javaws." to the same key without that
	 * prefix and removes the original; for example javaws.so.nodebug=true becomes so.nodebug=true.
	 * stringPropertyNames returns a set that does not follow later changes, so setting and
	 * clearing properties inside the loop does not disturb the iteration.
	 */
	static void initCustomClientProperties() {

		Set<String> propertyNames = System.getProperties().stringPropertyNames();
		for (String key : propertyNames) {
			String value = System.getProperty(key);
			if (key.startsWith("javaws.")) {
				String newKey = key.replaceFirst(Pattern.quote("javaws."), "");
				System.setProperty(newKey, value);
				System.clearProperty(key);
			}
		}

	}

	/**
	 * Logs initLabel, creates the login dialog on the first call, and shows it in progress mode.
	 */
	static void initProgress(int beginValue, int total, String initLabel) {
		DebugOutput.print(initLabel);

		if (loginDialog == null) {
			loginDialog = new LoginDialog();
		}

		showLoginDialogProgress();
	}

	/**
	 * Passes cur, max and the 0.93 mark to the progress monitor. finishedProgressInDL sets the bar
	 * to that same 0.93 mark.
	 */
	static void addProgress(int cur, int max) {
		loginDialog.getProgressBarMonitor().setMiddle(cur, max, 0.93);
	}

	static void finishedProgressInDL() {
		loginDialog.getProgressBarMonitor().set(0.93);
	}

	/**
	 * Runs the interactive login. A cancelled state ends the session with code 1; otherwise
	 * loginMode must be LOGIN_BEFORE. It waits for the progress monitor, sets LOGIN_BUSY and
	 * blocks in the modal dialog, and afterwards reads success from loginMode.
	 */
	public static boolean login() {
		DebugOutput.print(">>> DesktopMain.login");
		if (loginMode == LOGIN_CANCEL) {
			goodBye(1);
		}

		Util._assert(loginMode == LOGIN_BEFORE, "Login mode incorrect point 1=" + loginMode);

		loginDialog.getProgressBarMonitor().waitTo();
		loginMode = LOGIN_BUSY;

		showLoginDialogUser();
		// Success only if loginMode was changed to LOGIN_SUCCESS while the modal dialog was open.
		boolean isLogin = (loginMode == LOGIN_SUCCESS);

		// Per-session setup that runs only on success: the resource refresh, the binder-info and
		// biometrics listeners, the optional CAC class and the IED cache. logoff removes the
		// listeners and uninstalls the cache again.
		if (isLogin) {
			PleaseWait.updateResource();

			notifySupport.addNotifyListener(ClientBinderInfo.install());

			UserBiometricsInfo.getUserBiometricsInfo().addNotifyListener();

			// Load the CAC client class
			try {
				// Loaded only to run its class initialization. A missing class is printed, and the
				// login still succeeds.
				Class.forName("so.provider.cac.client.VD_Cac");
			} catch (ClassNotFoundException cnfEx) {
				cnfEx.printStackTrace();
			}

			// Set up and load the IED cache
			IEDCache.getInstance().install();

			loginMode = LOGIN_AFTER;
		}

		DebugOutput.print("<<< DesktopMain.login(" + isLogin + ")");
		return isLogin;
	}

	static void connection() {

		DebugOutput.print(">>> DesktopMain.connection");
		if (hostName != null) {
			if (hostName.length() == 0) {
				hostName = "//:2006/";
			} else if (hostName.charAt(hostName.length() - 1) != '/') {
				hostName += '/';
			}
			if (hostName.startsWith("//127.0.0.1")) {
				hostName = "//" + hostName.substring("//127.0.0.1".length());
			}

			try {
				int i;
				int j;
				final String LOCAL_HOST = "127.0.0.1";
				String host = LOCAL_HOST;
				int port = 1099;
				String hstNm = hostName;

				// Parse port and host name

				if (hstNm.startsWith("//")) {
					hstNm = hstNm.substring(2);
				}
				// Parse trace for //srv:2010/. After the leading // is stripped the text is
				// srv:2010/, with i=8 and j=3, so host=srv and port=2010. For srv/ there is no
				// colon, so host=srv and the port stays 1099. For //:2006/ the host is the empty
				// string and the port is 2006. A colon that comes after the first slash is ignored
				// and the default port is kept.
				i = hstNm.indexOf('/');
				j = hstNm.indexOf(':');
				if (j != -1) {
					if (j < i) {
						host = hstNm.substring(0, j);
						try {
							// A port that is not a number keeps 1099.
							port = Integer.parseInt(hstNm.substring(j + 1, i));
						} catch (NumberFormatException intCpx) {
							// Ignore
						}
					} else {
						host = hstNm.substring(0, i);
						// use default port
					}
				} else {
					if (i != -1) {
						host = hstNm.substring(0, i);
						// use default port
					} else {
						host = hstNm;
						// use default port
					}
				}

				// Now establish a socket connection prior to RMI name-lookups
				ClientTransportLayer.setRejectHandler(rejectHandler);
				// The signalling channel is opened before the RMI connection is made, and RMI is
				// then told to use this factory. A ConnectException is dropped without logging,
				// other exceptions are logged, and in both cases the connect attempt below still
				// runs.
				fac.establishSignallingChannel(host, port);
				// Make sure we use the factory for RMI sockets
				fac.setSupportRMIFactory();

			} catch (ConnectException rmie) {

			} catch (Exception ex) {
				Logger.getLogger(DesktopMain.class.getName()).log(Level.SEVERE, null, ex);

			}

			DebugOutput.print("hostName = \"" + hostName + "\" ");
			// The RMI name is the normalized host followed by the server class name, for example
			// //srv:2010/so.kernel.server.Server.
			connection = new ConnectionToServerImpl(hostName + "so.kernel.server.Server");
			try {
				// Status messages are pushed and popped in pairs. The finally block keeps the
				// status stack balanced even when connect fails.
				StatusLine.getInstance().pushMessage(" Establishing connection...");
				connection.connect();
			} catch (Exception cex) {
				System.err.println("*** FATAL ERROR: NETWORK ERROR, SERVER NOT FOUND. EXIT CODE = 12.");
				KOptionPane.showMessageDialog(instance,
						lng("Network problem: Server not found"),
						lng("Error"),
						JOptionPane.ERROR_MESSAGE);
				// Code 12 means the server could not be reached; this message and exit happen
				// before any client properties are loaded.
				goodBye(12);
			} finally {
				StatusLine.getInstance().popMessage();
			}

			try {
				StatusLine.getInstance().pushMessage(" Loading client properties...");
				// Server properties come first, then the skin values in initSkinClientProperties,
				// which stops the process with code 33 if Title or SkinName is still missing.
				clientProperties = connection.loadClientProperties();

				initSkinClientProperties();

			} catch (Exception ex) {
				// On failure the client continues with empty properties, so getString returns null
				// and the typed getters return their defaults.
				clientProperties = new Properties();
			} finally {
				StatusLine.getInstance().popMessage();
			}

			VDMail.initStaticVar();

			// Hand the client properties to Document through reflection

			try {
				// Document has a private static clientProperties field. It is set here by
				// reflection to this same object, so later changes made through this class are
				// visible there too.
				Field f = Document.class.getDeclaredField("clientProperties");
				f.setAccessible(true);
				f.set(null, clientProperties);
			} catch (Exception ex) {
				Logger.getLogger(DesktopMain.class.getName()).log(Level.SEVERE, null, ex);
			}

			// Optional frame icon, named by the .desktop.icon property.
			String ic = getString(".desktop.icon");
			if (ic != null) {
				instance.setIconImage(IconResourcer.getIcon(ic).getImage());
			}

			// Runs on the event dispatch thread after the current task, so the login dialog is
			// updated on that thread.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					loginDialog.setApplicationName(lng(getString("ApplicationName")));
				}
			});
			// A value of 0, or one that does not parse, leaves the current timeout unchanged.
			long minute = getPropertyLong("UserInactiveTimeOut", 0);
			if (minute != 0) {
				userInactiveTimeOut = minute * 60 * 1000;
			}
			DebugOutput.print("<<< DesktopMain.connection");
		}
	}

	/**
	 * Returns true without doing anything when already connected. With no connection yet it runs
	 * the full connection(), which handles its own failures by ending the session. Otherwise it
	 * reconnects the existing object and then reloads only clientProperties and the timeout; skin
	 * values and Document's field are not touched here.
	 */
	static boolean reconnect() {

		DebugOutput.print(">>> DesktopMain.reconnect");
		if (connection == null) {
			connection();
			return true;
		}
		if (connection.isConnected()) {
			return true;
		}
		try {
			connection.connect();

		} catch (Exception ex) {
			Logger.getLogger(DesktopMain.class.getName()).log(Level.SEVERE, null, ex);
			// Only a failed reconnect returns false. A failed property load still returns true,
			// with empty properties.
			return false;
		}

		try {
			StatusLine.getInstance().pushMessage(" Loading client properties...");
			clientProperties = connection.loadClientProperties();
		} catch (Exception ex) {
			clientProperties = new Properties();
		} finally {
			StatusLine.getInstance().popMessage();
		}

		long minute = getPropertyLong("UserInactiveTimeOut", 0);
		if (minute != 0) {
			userInactiveTimeOut = minute * 60 * 1000;
		}
		DebugOutput.print("<<< DesktopMain.reconnect");
		return true;
	}

	/**
	 * Registers binder for the server reply carrying this event id. A second registration for the
	 * same id replaces the first.
	 */
	public static void regCallbackListener(Binder binder, Long id) {
		callbackListener.put(id, binder);
	}

	/**
	 * Callback event from the server
	 */
	public static void recieveCallbackEvent(BrokerEvent brokerEvent) {

		// look in the 'listener table'
		Long id = brokerEvent.getEventId();
		// A registered binder is unregistered and then gets the event wrapped in a ReplyEvent with
		// id 99. An unregistered QueryManagerEvent that carries a shortcut opens a new binder: the
		// binder receives the data set as an AfterSSPEvent and gets a visual, a Document is
		// disabled unless the event id is 66, and then it receives the same kind of reply. Any
		// other unregistered event is dropped.
		Binder binder = callbackListener.get(id);
		if (binder != null) {
			callbackListener.remove(id);
			binder.applyEvent(new ReplyEvent(brokerEvent, 99));
		} else if (brokerEvent instanceof QueryManagerEvent) {
			ServerEvent sEvent = ((QueryManagerEvent) brokerEvent).getEvent();
			BinderShortcut shortcut = sEvent.getShortcut();
			if (shortcut != null) {
				Binder data = VisualBinderManager.createBinder(shortcut);
				int eId = sEvent.getID();
				data.applyEvent(new AfterSSPEvent(data, (DataSet) sEvent.getSource(), eId));
				VisualBinderManager.createVisualBinder(shortcut, data, true, false);

				if (eId != 66 && data instanceof Document) {
					((Document) data).setEnabled(false);
				}
				callbackListener.remove(id);

				data.applyEvent(new ReplyEvent(brokerEvent, 99));
			}
		}

	}

	/**
	 * Box panel laid out left to right, with a lowered soft bevel when threeD is true.
	 * createVerticalPanel is the same but lays out top to bottom.
	 */
	public static JPanel createHorizontalPanel(boolean threeD) {
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
		if (threeD) {
			p.setBorder(new SoftBevelBorder(BevelBorder.LOWERED));
		}

		return p;
	}

	public static JPanel createVerticalPanel(boolean threeD) {
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
		if (threeD) {
			p.setBorder(new SoftBevelBorder(BevelBorder.LOWERED));
		}

		return p;
	}

	/**
	 * Blocks mouse input to the frame by putting a transparent panel on the top layer of the
	 * layered pane. A resize listener keeps the panel covering the whole pane. A second call while
	 * locked does nothing, and unlockGUI removes both the panel and the listener.
	 */
	public synchronized void lockGUI() {

		if (lockCmp == null) {
			JRootPane rp = getRootPane();

			lockCmp = new JPanel();
			lockCmp.setOpaque(false);
			lockCmp.setVisible(true);

			JLayeredPane layeredPane = rp.getLayeredPane();

			layeredPane.addComponentListener(layerPaneListener = new ComponentListener() {
				public void componentHidden(ComponentEvent e) {
				}

				public void componentMoved(ComponentEvent e) {
				}

				public void componentResized(ComponentEvent e) {

					Component c = e.getComponent();

					Dimension size = c.getSize();
					lockCmp.setBounds(0, 0, size.width, size.height);
				}

				public void componentShown(ComponentEvent e) {
				}

			});

			// The empty listener turns on mouse events for the panel, so the panel receives clicks
			// instead of the components beneath it.
			lockCmp.addMouseListener(new MouseAdapter() {
			});

			Dimension size = layeredPane.getSize();
			lockCmp.setBounds(0, 0, size.width, size.height);

			// Integer.MAX_VALUE places it above every other layer of the pane, including the popup
			// and drag layers.
			layeredPane.add(lockCmp, Integer.MAX_VALUE);

			layeredPane.revalidate();
			layeredPane.repaint();
		}

	}

	/**
	 * Undoes lockGUI, removing the resize listener so a later lock does not leave two listeners on
	 * the pane. A call while not locked does nothing.
	 */
	public synchronized void unlockGUI() {

		if (lockCmp != null) {

			JRootPane rp = getRootPane();

			JLayeredPane layeredPane = rp.getLayeredPane();

			if (layerPaneListener != null) {

				layeredPane.removeComponentListener(layerPaneListener);
				layerPaneListener = null;
			}

			layeredPane.remove(lockCmp);

			lockCmp = null;
		}

	}

	public ActionMap getActionMap() {
		return ACTION_MAP;
	}

	/**
	 * Reads the "selected" value of the named action. A missing action, or a value that is not a
	 * Boolean, counts as false.
	 */
	public boolean isSelected(Object key) {
		ActionMap amap = getActionMap();
		Action act = amap.get(key);
		if (act != null) {
			Object value = act.getValue("selected");
			if (value instanceof Boolean) {
				return ((Boolean) value).booleanValue();
			}
		}
		return false;
	}

	/**
	 * Keys with no action are ignored. setEnabled and setVisible below follow the same rule for
	 * the enabled flag and the "visible" value.
	 */
	public void setSelected(Object key, boolean value) {
		ActionMap amap = getActionMap();
		Action act = amap.get(key);
		if (act != null) {
			act.putValue("selected", value);
		}
	}

	public void setEnabled(Object key, boolean value) {
		ActionMap amap = getActionMap();
		Action act = amap.get(key);
		if (act != null) {
			act.setEnabled(value);
		}
	}

	public void setVisible(Object key, boolean value) {
		ActionMap amap = getActionMap();
		Action act = amap.get(key);
		if (act != null) {
			act.putValue("visible", value);
		}
	}

	public static DesktopMain sharedInstance() {
		return instance;
	}

	/**
	 * Falls back to defaultLocale while no frame exists.
	 */
	public static Locale currentLocale() {
		return instance == null ? defaultLocale : instance.getLocale();
	}

	static Locale previousLocale() {
		return instance == null ? defaultLocale : instance.previousLocale;
	}

	/**
	 * Records the previous locale only when the locale actually changes, so setting the same
	 * locale twice keeps the older value. A null current locale counts as a change.
	 */
	public void setLocale(Locale loc) {
		Locale l = currentLocale();
		if (l == null || !l.equals(loc)) {
			previousLocale = l;
		}
		super.setLocale(loc);
	}

	/**
	 * Translates property in the "Desktop" message domain. The two-argument form formats the
	 * pattern with value through IntlFormat.
	 */
	public static String lng(String property) {
		return IntlObj.createMessage("Desktop", property);
	}

	public static String lng(String pattern, Object value) {
		return IntlFormat.createMessage("Desktop", pattern, value);
	}

	/**
	 * Ready means the frame is visible, no logoff is running, and there is a sheet manager and a
	 * visible center panel.
	 */
	public static boolean desktopReady() {
		boolean rval = desktopVisible() && !logoff;
		if (rval) {
			rval = instance.sheetManager != null && instance.center.isVisible();
		}
		return rval;
	}

	public static boolean desktopVisible() {
		if (instance != null && instance.isVisible()) return true;

		return false;
	}

	/**
	 * Looks only at windows owned directly by the frame, returning true if any of them is a
	 * visible modal Dialog.
	 */
	public static boolean hasModalDialog() {
		if (instance != null) {

			Window child[] = instance.getOwnedWindows();
			for (int i = 0; i < child.length; i++) {
				if (child[i] instanceof Dialog) {
					Dialog dialog = (Dialog) child[i];
					if (dialog.isModal() && dialog.isVisible()) return true;
				}
			}


		}
		return false;
	}

	/**
	 * return max Timestamp between UserActivity and DataModify in facets
	 *
	 * @return timestamp in msec
	 */
	public static long getLastUserActivityMills() {
		// The later of the last mouse or key activity and the latest facet modification time;
		// activity at 1000 and a modification at 1500 gives 1500.
		return Math.max(userActivityIndicator, AbstractVisualFacet.getLastDateModify().getTime());
	}

	/**
	 * return max Timestamp between UserActivity and DataModify in facets
	 *
	 * @return
	 */
	public static Date getLastUserActivity() {
		return new Date(getLastUserActivityMills());
	}

	public static void setUserActivity() {
		userActivityIndicator = System.currentTimeMillis();
	}

	/**
	 * Starts activity tracking once the desktop is shown. It stamps the current time, listens for
	 * mouse moves on the root pane and the skin, and starts a timer that saves the cached IED
	 * documents every 1000 ms after a first delay of 1000 ms. Needs the frame.
	 */
	static void initUserActivityIndicator() {
		userActivityIndicator = System.currentTimeMillis();
		instance.getRootPane().addMouseMotionListener(activityMouseListener);
		desktopSkin.addActivityMouseListener(activityMouseListener);

		// Periodic task saving the loaded IED documents of the document library

		TimerTask task = new TimerTask() {
			public void run() {
				IEDCache.getInstance().saveCachedIED();
			}
		};

		// Run every second -- the time is in milliseconds

		Timer timer = new Timer();
		timer.schedule(task, 1000, 1000);

		// Add to our ClientTaskGroup so we can cancel it from the Timer

		ClientSession.getClientTaskGroup().addTask(timer);
	}

	/**
	 * Finds the document library and the mailbox among the sheets restored from the saved desktop.
	 * It keeps the first of each type, removes and disposes any later duplicate, and then creates
	 * whichever one is still missing. Visibility follows the soDocumentLibrary and soMailBox
	 * actions set by loadDesktop. Matching uses the exact class, so subclasses are not treated as
	 * system folders.
	 */
	public void initSystemFolders() {
		DebugOutput.print("<<< DesktopMain.initSystemFolders");
		try {
			StatusLine.getInstance().pushMessage(lng("Preparing the system folders..."));
			instance.repaint();

			Iterator<Sheet> it = sheetManager.sheets();
			while (it.hasNext()) {
				Sheet sheet = it.next();
				JComponent viewComponent = sheet.getViewComponent();
				if (viewComponent != null) {
					if (VisualTemplatesFolder.class.equals(viewComponent.getClass())) {
						if (documentLibrary != null) {
							// The duplicate sheet is removed through the iterator before its frame
							// is disposed.
							it.remove();
							((VisualTemplatesFolder) viewComponent).dispose();
						} else {
							documentLibrary = (VisualTemplatesFolder) viewComponent;
							documentLibrary.setMaximizable(false);
							documentLibrary.setVisible(isSelected("soDocumentLibrary"));
						}
					} else if (VisualMailBox.class.equals(viewComponent.getClass())) {
						if (mailBox != null) {
							it.remove();
							((VisualMailBox) viewComponent).dispose();
						} else {
							mailBox = (VisualMailBox) viewComponent;
							// Listeners are set up both for a restored mailbox and for a newly
							// created one below.
							VisualMailBox.initListeners();
							mailBox.setMaximizable(false);
							mailBox.setVisible(isSelected("soMailBox"));
						}
					}
				}
			}
		} finally {
			StatusLine.getInstance().popMessage();
		}

		if (documentLibrary == null) {
			VisualBinder visual = VisualTemplatesFolder.createDocLibrary();
			visual.setVisible(isSelected("soDocumentLibrary"));
			documentLibrary = (VisualTemplatesFolder) visual;
		}
		if (mailBox == null) {
			mailBox = VisualMailBox.createMailBox();
			VisualMailBox.initListeners();
			mailBox.setVisible(isSelected("soMailBox"));
		}
		// The Window menu starts disabled and is turned on once both system folders exist; logoff
		// disables it again.
		setEnabled("soWindow", true);

		DebugOutput.print(">>> DesktopMain.initSystemFolders");
	}

	////////////////////
	// Visual part initialization
	public static void initFrame() {
		// Shows the desktop after loading. It applies the tooltip and pointer settings, hides the
		// login dialog and calls desktopLoadingBeforeShow on every VisualBinder sheet. Then, on
		// the event thread, it makes the frame visible, starts activity tracking, maximizes the
		// frame or applies the stored maximize preferences, and calls desktopLoadingAfterShow on
		// the same binders.
		DebugOutput.print(">>> DesktopMain.initFrame() ");

		ToolTipManager.sharedInstance().setEnabled(DesktopProperties.isTooltipsEnabled());

		DesktopProperties.setSmartMousePointer(DesktopProperties.isSmartMousePointer());

		hideLoginDialog();

		// Collected before the frame is shown, so the after-show pass visits exactly the binders
		// that got the before-show call.
		final List<VisualBinder> frames = new ArrayList<VisualBinder>();

		Iterator<Sheet> it = instance.sheetManager.sheets();
		while (it.hasNext()) {
			Sheet sheet = it.next();
			JComponent comp = sheet.getViewComponent();

			if (comp instanceof VisualBinder) {
				((VisualBinder) comp).desktopLoadingBeforeShow();
				frames.add((VisualBinder) comp);
			}
		}

		// Reinitialize the scroll area view position
		DesktopProperties.getInstance().reinitValue("#scrollAreaViewPosition");

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {

				instance.setVisible(true);

				initUserActivityIndicator();
				if (DesktopProperties.isMaximizeOnLog()) {

					instance.setExtendedState(Frame.MAXIMIZED_BOTH);

					// Set the size explicitly if the frame could not be maximized
					if ((instance.getExtendedState() & Frame.MAXIMIZED_BOTH) == 0) {

						// Used when maximizing had no effect: the union of the current bounds with
						// the screen inset by 3 pixels on each side. On a 1920x1080 screen the
						// rectangle is 3,0 with size 1914x1080, merged with the frame's bounds.
						instance.setBounds(SwingUtilities.computeUnion(3, 0, instance.screenSize.width - 6, instance.screenSize.height, instance.getBounds()));
					}
				} else {
					DesktopProperties.getMaximizedPropertiesFromDesktopPreferences();
				}
				for (VisualBinder vb : frames) {

					vb.desktopLoadingAfterShow();
				}

				DebugOutput.print("<<< DesktopMain.initFrame() ");
			}
		});

		// Bring visible modal dialogs to front, hide those of hidden frames
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Runs after the show task above, because both are queued in order on the event
				// thread. It looks at every frame of the application, not only this one.
				Frame[] frames = Frame.getFrames();
				if (frames != null) {
					for (int i = 0; i < frames.length; i++) {
						Window[] ownedWindows = frames[i].getOwnedWindows();
						if (ownedWindows != null) {
							for (int j = 0; j < ownedWindows.length; j++) {
								if (ownedWindows[j] instanceof Dialog && ((Dialog) ownedWindows[j]).isModal()) {
									if (frames[i].isShowing() && ownedWindows[j].isShowing())
										ownedWindows[j].toFront();
									else if (!frames[i].isShowing() && ownedWindows[j].isShowing()) {
										// A showing modal dialog whose owner frame is not showing
										// is hidden.
										ownedWindows[j].setVisible(false);
										// j-- makes the loop look at the same entry again. That
										// dialog is no longer showing, so neither branch applies
										// and the loop moves on.
										j--;
									}
								}
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Panel in the center of the content pane. It holds the toolbar on its north side and the skin
	 * work area in its center, and desktopReady checks whether it is visible.
	 */
	transient JPanel center = new JPanel();
	/**
	 * Taken from the skin at construction and again in initKDesktopPane.
	 */
	transient SheetManager sheetManager = desktopSkin.getSheetManager();
	transient JInternalFrame dialog = null;
	/**
	 * Set by initSystemFolders and cleared by logoff. saveDesktop and getPath expect it to be set.
	 */
	transient VisualTemplatesFolder documentLibrary = null;
	transient VisualMailBox mailBox = null;

	private transient JToolBar toolbar;

	/**
	 * Shared listener that stamps user activity on every mouse move. It is attached to the root
	 * pane, the skin and each frame added to the desktop; drags do not count.
	 */
	private static MouseMotionListener activityMouseListener = new MouseMotionListener() {
		public void mouseDragged(MouseEvent e) {
		}

		public void mouseMoved(MouseEvent e) {
			setUserActivity();
		}
	};

	/**
	 * Passes server notifications on to the registered listeners; notifyClient is the entry point.
	 */
	private static NotifySupport notifySupport = new NotifySupport();

	static {
		// Class initialization. It selects the translator implementation, installs the transaction
		// manager, points icon lookup at the skin hook class and registers the built-in notify
		// listeners. A missing skin hook class or an incompatible icon library stops the process
		// with code 601 while the class is loading.
		System.setProperty("so.i18n.Translator", "so.kernel.client.i18n.DefaultTranslator");
		ClientTransactionManager.install();

		try {
			// hook the Skin.jar methods
			Class<?> skinHook = Class.forName("so.kernel.client.skin.DefaultSkinHook");
			IconResourcer.setKernelReplacementClass(skinHook);
			IconResourcer.setReplacedClass(skinHook);
		} catch (ClassNotFoundException cnfEx) {
			System.err.println("Skin.jar is missing or not accessible, aborting the program!");
			System.exit(601);
		}catch (NoSuchMethodError noSuchMethodEx){
			System.err.println("Wrong version of KSwing, aborting the program!");
			System.exit(601);
		}

		addNotifyListener(CRTM_CallbackListener.createCallbackListener());
		addNotifyListener(new Resources.NotifyHandler());
		addNotifyListener(ShutdownNotifyHandler.createShutdownHandler());
	}

	public static void addNotifyListener(NotifyListener listener) {
		notifySupport.addNotifyListener(listener);
	}

	public static void removeNotifyListener(NotifyListener listener) {
		notifySupport.removeNotifyListener(listener);
	}

	/**
	 * An event with id 2 whose source is "delete" or "loginRestrict" shows a message and ends the
	 * session with code 13, without notifying the listeners. Every other event goes to all
	 * registered listeners.
	 */
	static void notifyClient(NotifyEvent event) {
		if (event.getID() == 2) {
			Object eventSource = event.getSource();
			if ("delete".equals(eventSource)) {
				goodBye("You have just been removed by the administrator!!!");
				return;
			} else if ("loginRestrict".equals(eventSource)) {
				goodBye("You have just been banned by the administrator!!!");
				return;
			}
		}
		notifySupport.notify(event);
	}

	/**
	 * Shows the translated message in an information dialog and waits for it to close before
	 * ending the session with code 13.
	 */
	private static void goodBye(final String message) {
		KOptionPane.showConfirmDialog(instance,
				lng(message),
				lng("Message"),
				JOptionPane.DEFAULT_OPTION,
				JOptionPane.INFORMATION_MESSAGE);
		goodBye(13);
	}

	/**
	 * Iterator over a copy of the property names; calling remove() on it throws
	 * UnsupportedOperationException.
	 */
	public static Iterator<String> getKeyStrings() {
		return Collections.unmodifiableSet(clientProperties.stringPropertyNames()).iterator();
	}

	/**
	 * Null when the property is missing. clientProperties must have been set by connection()
	 * first.
	 */
	public static String getString(String property) {
		return clientProperties.getProperty(property);
	}

	/**
	 * Missing or unparsable values give defaultValue, even before clientProperties is set.
	 * getPropertyInt("IconSizeToolbar", 0) returns 0 for "abc" or no entry and 24 for "24";
	 * getPropertyLong follows the same rule.
	 */
	public static int getPropertyInt(String property, int defaultValue) {
		try {
			return Integer.parseInt(clientProperties.getProperty(property));
		} catch (Exception numEx) {
		}
		return defaultValue;
	}

	public static long getPropertyLong(String property, long defaultValue) {
		try {
			return Long.parseLong(clientProperties.getProperty(property));
		} catch (Exception numEx) {
		}
		return defaultValue;
	}

	/**
	 * Empty or missing values give defaultValue. Any other text is true only for "true" in any
	 * letter case, so "yes" gives false.
	 */
	public static boolean getPropertyBoolean(String property, boolean defaultValue) {
		try {
			String value = clientProperties.getProperty(property);
			if (value != null && value.length() > 0) {
				return Boolean.valueOf(value).booleanValue();
			} else {
				return defaultValue;
			}
		} catch (Exception ex) {
			return defaultValue;
		}
	}

	/**
	 * Keys whose skin values are copied over the server values in initSkinClientProperties.
	 */
	static private final String skinProperties[] = {
			"ApplicationName", //$NON-NLS-1$
			"ApplicationVersion", //$NON-NLS-1$
			"Title", //$NON-NLS-1$
			"IconSizeToolbar", //$NON-NLS-1$
			"IconSizeMenuItem", //$NON-NLS-1$

			"IconSizeMenuAbout", //$NON-NLS-1$
			"VisualPageDotPixel", //$NON-NLS-1$
			"VisualPageDotPercent", //$NON-NLS-1$
			"SkinName",
			"DoNotResizeSimilarIcons",//$NON-NLS-1$
			"IconSizeMyProfile",

			"DoNotResizeDocumentLibraryMenu",
			"IconHeightTaskbar"//$NON-NLS-1$
	};

	/**
	 * For each key the skin defines, the skin value replaces the server value, and keys the skin
	 * lacks keep the server value. Title and SkinName are required afterwards; if either is
	 * missing the process stops with code 33.
	 */
	private static void initSkinClientProperties() {
		for (int i = 0; i < skinProperties.length; i++) {
			String value = ClientSkinProperties.getSkinProperty(skinProperties[i]);
			if (value != null) {
				clientProperties.put(skinProperties[i], value);
			}
		}
		if (getString("Title") == null) {
			DebugOutput.error("Configuration problem: cannot find the Title property");
			DebugOutput.error("This property must be defined in skin.properties (inside the skin) or in the client.properties (inside server/etc/lib)");
			System.exit(33);
		}
		if (getString("SkinName") == null) {
			DebugOutput.error("Configuration problem: cannot find the SkinName property");
			DebugOutput.error("This property must be defined in skin.properties (inside the skin)");
			System.exit(33);
		}
	}

	/**
	 * On the event thread it reads the sheets directly; on any other thread it first takes the
	 * frame's AWT tree lock. Needs a frame.
	 */
	public static JInternalFrame[] getAllInternalFrame() {
		if (SwingUtilities.isEventDispatchThread()) {
			return getAllInternalFrameImpl();
		} else {
			synchronized (instance.getTreeLock()) {
				return getAllInternalFrameImpl();
			}
		}
	}

	/**
	 * Returns only the sheets whose view is a JInternalFrame, in the order the sheet manager lists
	 * them.
	 */
	private static JInternalFrame[] getAllInternalFrameImpl() {
		List<JInternalFrame> rval = new ArrayList<JInternalFrame>();

		Iterator<Sheet> it = instance.sheetManager.sheets();
		while (it.hasNext()) {
			Sheet sheet = it.next();
			JComponent comp = sheet.getViewComponent();

			if (comp instanceof JInternalFrame) {
				rval.add((JInternalFrame) comp);
			}
		}

		return rval.toArray(new JInternalFrame[rval.size()]);
	}

	public static Dimension getWorkareaSize() {
		return desktopSkin.getWorkareaSize();
	}

	/**
	 * Null when there is no frame or no sheet manager.
	 */
	public static Sheet getSelectedSheet() {
		return instance == null || instance.sheetManager == null
				? null
				: instance.sheetManager.getSelectedSheet();
	}

	public static boolean isSetSheetManager() {
		if (instance == null || instance.sheetManager == null) {
			return false;
		} else {
			return true;
		}
	}

	public static Rectangle getWorkareaBounds() {
		return desktopSkin.getWorkareaBounds();
	}

	/**
	 * Frames that have no sheet in the frame's sheet manager are ignored; fixViewPositionForFrame
	 * works the same way.
	 */
	public static void centerFrameInVisiblePart(JInternalFrame frame) {
		if (instance != null && instance.sheetManager != null) {
			Sheet sheet = instance.sheetManager.findSheet(frame);
			if (sheet != null) {
				desktopSkin.getSheetManager().centerInVisiblePart(sheet);
			}
		}
	}

	public static void fixViewPositionForFrame(JInternalFrame frame) {
		if (instance != null && instance.sheetManager != null) {
			Sheet sheet = instance.sheetManager.findSheet(frame);
			if (sheet != null) {
				desktopSkin.getSheetManager().fixViewPositionForFrame(sheet);
			}
		}
	}

	/**
	 * Builds the single frame. When the skin sets decorateFrameTitlesWithMetalUI, look-and-feel
	 * window decoration is switched on only for this construction, and the title uses the plain
	 * dialog style when the look and feel supports it. Closing goes through goodBye(0), resizes
	 * are tracked for saveDesktop, and the initial bounds inset the frame by 1/32 of the screen on
	 * each side.
	 */
	public static void createMainFrame() {
		boolean decorate = isDecorateFrameTitlesWithMetalUI();
		ImageIcon icon = IconResourcer.getIcon("img/Logo.gif");
		if (decorate) {
			// Swing reads the default-decorated flag when a frame is constructed, so the flag is
			// set around the constructor and switched back only if it was off before.
			boolean defaultDecorated = JFrame.isDefaultLookAndFeelDecorated();
			if (!defaultDecorated) {
				JFrame.setDefaultLookAndFeelDecorated(true);
			}
			instance = new DesktopMain();
			instance.setIconImage(icon.getImage());
			if (UIManager.getLookAndFeel().getSupportsWindowDecorations()) {
				instance.getRootPane().setWindowDecorationStyle(JRootPane.PLAIN_DIALOG);
			}
			if (!defaultDecorated) {
				JFrame.setDefaultLookAndFeelDecorated(false);
			}
		} else {
			instance = new DesktopMain();
			instance.setIconImage(icon.getImage());
		}
		KOptionPane.setTopLevelFrame(instance);

		// Closing is left to the window listener, which asks for confirmation, so the default
		// close operation does nothing.
		instance.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		instance.addWindowListener(defaultWindowClosingListener);
		instance.addComponentListener(defaultWindowResizingListener);
		Resources.addMultiLinguisticListener(instance);

		// For example, a 1920x1080 screen gives x=60, y=33, width 1920-120=1800 and height
		// 1080-67=1013.
		instance.setBounds(instance.screenSize.width >> 5,
				instance.screenSize.height >> 5,
				instance.screenSize.width - (instance.screenSize.width >> 4),
				instance.screenSize.height - (instance.screenSize.height >> 4));

		System.err.println("defaultLocale = " + defaultLocale);
		instance.setLocale(defaultLocale);
	}

	public SheetManager getSheetManager() {
		return sheetManager;
	}

	/**
	 * The window close button takes the same path as File > Exit: goodBye(0), which asks for
	 * confirmation.
	 */
	static WindowAdapter defaultWindowClosingListener = new WindowAdapter() {
		public void windowClosing(WindowEvent e) {
			goodBye(0);
		}
	};

	/**
	 * Records the bounds on every move or resize unless the frame is maximized horizontally,
	 * vertically or both.
	 */
	static ComponentListener defaultWindowResizingListener = new ComponentAdapter() {
		public void componentMoved(ComponentEvent e) {
			doIt();
		}

		public void componentResized(ComponentEvent e) {
			doIt();
		}

		private void doIt() {
			if (instance != null &&
					(instance.getExtendedState() & Frame.MAXIMIZED_BOTH) == 0
			) {
				instance.lastBounds = instance.getBounds();
			}
		}
	};

	static JLabel getWaitLabel() {
		return desktopSkin.getWaitLabel();
	}

	/**
	 * Guard for initX509Jndi, so the factory name is appended to the system property only once per
	 * JVM.
	 */
	private static boolean hasBeenInited = false;

	/**
	 * Writes the frame's part of the desktop record in one block, version 2. The order is: bounds,
	 * library visibility, toolbar presence with its visibility and details, mailbox visibility,
	 * the reserved list, the screen saver and its settings, DesktopProperties, and then an
	 * optional taskbar block. loadDesktop reads in the same order, so any change here needs the
	 * matching change there and a version step.
	 */
	public void saveDesktop(DesktopOutputStream sos)
			throws IOException {

		sos.beginBlock();
		sos.setVersion(DesktopMain.class, 2);
		Rectangle r = lastBounds;
		if (r == null) {
			r = instance.getBounds();
		}
		sos.writeInt(r.x);
		sos.writeInt(r.y);
		// Width and height are stored without the global scale. At a scale of 125, a width of 1500
		// pixels is written as 1500*100/125 = 1200, and loadDesktop multiplies it back.
		sos.writeInt(r.width * 100 / DesktopProperties.getGlobalScale());
		sos.writeInt(r.height * 100 / DesktopProperties.getGlobalScale());
		// Needs initSystemFolders to have set documentLibrary and mailBox.
		sos.writeBoolean(documentLibrary.isVisible());
		sos.writeBoolean(toolbar != null);
		if (toolbar != null) {
			sos.writeBoolean(toolbar.isVisible());
			// loadDesktop reads toolbar details whenever the visibility flag is true, so a visible
			// toolbar of another class writes those of a default KToolBar.
			if (toolbar.isVisible()) {
				(toolbar instanceof KToolBar ? (KToolBar) toolbar : new KToolBar()).saveDesktop(sos);
			}
		}
		sos.writeBoolean(mailBox.isVisible());
		sos.writeObject(reservedVector);
		ScreenSaver currentScreenSaver = ScreenSaverRegistryImpl.instance.getActiveScreenSaver();
		sos.writeObject(currentScreenSaver);
		sos.writeInt(screenSaverTimeout);
		sos.writeBoolean(isScreenSaverPassword);
		DesktopProperties.saveDesktop(sos);

		JToolBar taskbar = desktopSkin.getTaskbar();
		// Taskbar state is written in its own block, tagged with its class name, and only for a
		// visible taskbar that can persist itself.
		boolean b = taskbar instanceof DesktopObject && taskbar.isVisible();
		sos.writeBoolean(b);
		if (b) {
			sos.beginBlock();
			sos.writeUTF(taskbar.getClass().getName());
			((DesktopObject) taskbar).saveDesktop(sos);
			sos.endBlock();
		}

		sos.endBlock();
	}

	/**
	 * Reads what saveDesktop wrote and also accepts older versions. Records before version 1 have
	 * no toolbar-presence flag, so their toolbar data is read as if a toolbar were present.
	 * Records before version 2 have no taskbar flag and always hold toolbar-style data, which is
	 * read into an InternalFrameToolbar taskbar or into a throwaway KToolBar. The bounds are
	 * scaled back and applied last.
	 */
	public void loadDesktop(DesktopInputStream sis)
			throws IOException,
			ClassNotFoundException {

		sis.beginBlock();
		sis.setCurrentClassVersion(DesktopMain.class, 2);
		int x = sis.readInt();
		int y = sis.readInt();
		int width = sis.readInt();
		int height = sis.readInt();
		// Nothing is shown here; initSystemFolders later applies the action's selected flag to the
		// library, and the mailbox flag below works the same way.
		setSelected("soDocumentLibrary", sis.readBoolean());
		boolean b = true;
		if (sis.checkVersion(DesktopMain.class, 1, ComparisonType.GE)) {
			b = sis.readBoolean();
		}
		// b is first the toolbar-presence flag and then the toolbar's visibility. For a record
		// with no toolbar it is reset to true, so the current toolbar stays visible.
		if (b) {
			b = sis.readBoolean();
			setSelected("soToolbar", b);
			if (b && toolbar instanceof KToolBar) {
				((KToolBar) toolbar).loadDesktop(sis);
			} else if (b) {
				// Details of a visible toolbar are always in the stream. When this desktop has no
				// KToolBar they are read into a throwaway one, so the stream position stays right.
				KToolBar tb = new KToolBar();
				tb.loadDesktop(sis);
				tb.setVisible(false);
			}
		} else {
			b = true;
		}

		if (toolbar != null) {
			toolbar.setVisible(b);
		}

		setSelected("soMailBox", sis.readBoolean());
		reservedVector = (List<?>) sis.readObject();
		ScreenSaver currentScreenSaver = (ScreenSaver) sis.readObject();

		ScreenSaverRegistryImpl.instance.putActiveScreenSaver(currentScreenSaver);

		screenSaverTimeout = sis.readInt();
		isScreenSaverPassword = sis.readBoolean();

		DesktopProperties.loadDesktop(sis);

		JToolBar taskbar = desktopSkin.getTaskbar();

		if (sis.checkVersion(DesktopMain.class, 2, ComparisonType.GE)) {
			b = sis.readBoolean();
			if (b) {
				sis.beginBlock();
				String cname = sis.readUTF();
				// The taskbar data is loaded only when the stored class name ends with the current
				// taskbar's class name; otherwise it is left unread and endBlock closes the block.
				// Load errors are logged and do not stop the restore.
				if (taskbar instanceof DesktopObject &&
						cname.endsWith(taskbar.getClass().getName())
				) {
					try {
						((DesktopObject) taskbar).loadDesktop(sis);
					} catch (IOException ioEx) {
						Logger.getLogger(DesktopMain.class.getName()).log(Level.SEVERE, null, ioEx);
					} catch (ClassNotFoundException cnfEx) {
						Logger.getLogger(DesktopMain.class.getName()).log(Level.SEVERE, null, cnfEx);
					}
				}
				sis.endBlock();
			}
		} else {
			if (taskbar != null && taskbar.getClass().equals(InternalFrameToolbar.class)) {
				((InternalFrameToolbar) taskbar).loadDesktop(sis);
			} else {
				// Consume the stored toolbar data
				KToolBar kToolBar = new KToolBar();
				kToolBar.loadDesktop(sis);
			}
		}

		// Reverse of the saveDesktop scaling: a stored 1200 at scale 125 gives 1200*125/100 = 1500
		// pixels.
		instance.setBounds(x, y, width * DesktopProperties.getGlobalScale() / 100, height * DesktopProperties.getGlobalScale() / 100);

		desktopSkin.invalidateWorkArea();
		getContentPane().invalidate();
		getContentPane().validate();

		sis.endBlock();
	}

	/**
	 * Tears the session down in this order: it marks logoff, clears the shortcuts, saves the
	 * desktop and logs off on the server while still logged in, and resets the local cache id. It
	 * then removes the session listeners, unloads the IED cache, closes every sheet, disables
	 * Disconnect, uninstalls the session and resources, and disposes the frame. The finally part
	 * runs even after a failure: it resets the skin, the document-library factory and the static
	 * state, and clears the logoff flag.
	 */
	public void logoff() {
		DebugOutput.print(">>> DesktopMain.logoff");
		try {
			StatusLine.getInstance().pushMessage(lng("Disconnecting..."));

			logoff = true;

			allBinderShortcuts = ListenableCollections.listenableCollection(new ArrayList<BinderShortcut>());

			if (instance != null && instance.sheetManager != null && connection != null
					&& connection.isConnected() && connection.isLogin()) {

				// The desktop is saved before the server logoff, while the connection still counts
				// as logged in.
				DesktopSaveManager.saveDesktopNow();
				DesktopSaveManager.stopManager();

				try {
					connection.logoff();
				} catch (RemoteException rex) {

					// A server shutdown is shown to the user as a warning, and other remote errors
					// are only logged. In both cases the local teardown continues.
					if (rex instanceof ShutdownException || rex.getCause() instanceof ShutdownException) {
						KOptionPane.showConfirmDialog(sharedInstance(),
								lng("The SOClass Server is shutting down. Logging off may not be performed properly."),
								lng("Warning"),
								JOptionPane.DEFAULT_OPTION,
								JOptionPane.WARNING_MESSAGE);
					} else {
						Logger.getLogger(DesktopMain.class.getName()).log(Level.SEVERE, null, rex);
					}

				} catch (ServerTemporaryOutException ex) {
					Logger.getLogger(DesktopMain.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
			// Only the server id is kept in the local cache id; the first entry is set to null.
			LocalCache.getInstance().setId(new String[]{null, LocalCache.getServerId()});

			try {
				// Any failure in this block is ignored, so the rest of the teardown still runs.
				removeNotifyListener(ClientBinderInfo.uninstall());
				UserBiometricsInfo.getUserBiometricsInfo().removeListener();
				UserBiometricsInfo.getUserBiometricsInfo().clear();
			} catch (Throwable ex) {
			}

			IEDCache.getInstance().uninstall();

			if (instance != null && instance.sheetManager != null) {
				setEnabled("soWindow", false);
				Iterator<Sheet> it = instance.sheetManager.sheets();
				while (it.hasNext()) {
					Sheet sheet = it.next();
					// Each sheet is removed through the iterator and then disposed by the skin's
					// sheet manager.
					it.remove();
					desktopSkin.getSheetManager().dispose(sheet);
				}
			}
			Action act = getActionMap().get("soDisconnect");
			if (act != null) {
				act.setEnabled(false);
			}
			ClientSession.uninstall();
			documentLibrary = null;
			mailBox = null;

			Resources.clear();

			try {
				// A failure while disposing is logged and the teardown continues.
				instance.dispose();
			} catch (Throwable thr) {
				Logger.getLogger(DesktopMain.class.getName()).log(Level.SEVERE, null, thr);
			}


			loginDialog.setIconPanelDefault();
		} finally {
			StatusLine.getInstance().popMessage();

			desktopSkin.logoff();

			AbstractDLFactory.getInstance().logoff();

			// cleanVariables sets instance to null, so after logoff every static helper that uses
			// instance needs a new frame from createMainFrame.
			cleanVariables();

			// Reset all cached client preferences
			ClientPreferences.dropCachedValues();
			System.gc();
			DebugOutput.print("<<< DesktopMain.logoff");
			logoff = false;
		}
	}

	/**
	 * Puts the per-session static state back to its starting values, including loginMode back to
	 * LOGIN_BEFORE so login() can run again. It also clears related state in DesktopProperties,
	 * KOptionPane and SignRule.
	 */
	static void cleanVariables() {
		allBinderShortcuts = ListenableCollections.listenableCollection(new ArrayList<BinderShortcut>());
		instance = null;
		loginMode = LOGIN_BEFORE;
		screenSaverPassword = "";
		screenSaverTimeout = 5;
		userActivityIndicator = 0;
		isScreenSaverPassword = false;

		DesktopProperties.clearVariables();
		KOptionPane.cleanVariables();
		SignRule.clearVariables();
	}

	public Container getRootComponent() {
		return instance;
	}

	/**
	 * Applies the user's desktop settings from the server: the language list, the look-and-feel
	 * theme, the language, the number format and the login decoration, and then the user icon. It
	 * waits for the look-and-feel and language changes to finish before going on.
	 */
	private static void initDesktopPreferences() {
		initLanguageRegistry();

		try {
			StatusLine.getInstance().pushMessage(lng("Loading the user preferences..."));

			DesktopInfo currentDesktop = connection.getDesktopInfo();
			LAFManager.setCurrentLafTheme(currentDesktop.getLafTheme());

			LAFManager.waitWhileSettingLAF();

			String languageCode = currentDesktop.getLanguageCode();
			Locale locale;
			// An empty or missing language code keeps defaultLocale.
			if (languageCode == null || languageCode.length() == 0) {
				locale = defaultLocale;
			} else {
				locale = code2Locale(languageCode);
			}

			Resources.changeLanguageAndUpdateUI(locale);
			Resources.waitWhileChangingLanguageAndUpdatingUI();

			NumericalManager.getInstance().setProfileNumericalType(currentDesktop.getNumericalType());

			loginDialog.changeDecoration();
		} finally {
			StatusLine.getInstance().popMessage();
		}
		initUserIcon();
	}

	/**
	 * Uses the photo bytes from the server, or a default icon when there are none, both for the
	 * login dialog and, scaled to at most IconSizeMyProfile (default 48), as the user property
	 * icon.
	 */
	private static void initUserIcon() {
		byte[] buf = connection.getUserPhoto();
		ImageIcon icon;
		if (buf != null) {
			icon = new ImageIcon(buf);
		} else {
			icon = IconResourcer.getIcon("img/UserX.gif");
		}

		loginDialog.setIconPanel(icon);

		int prIconSize = getPropertyInt("IconSizeMyProfile", 48);

		IconResourcer.setPropertyIcon("{so.provider.usr.UserIcon}", IconResourcer.getScaledIconMax(icon, prIconSize));

	}

	/**
	 * Returns the live collection. logoff and cleanVariables replace it with a new empty one
	 * rather than clearing it, so a reference taken earlier keeps the old contents.
	 */
	public static ListenableCollection<BinderShortcut> getAllBinderShortcuts() {
		return allBinderShortcuts;
	}

	/**
	 * Linear search in which the first match wins; it returns null when nothing matches. The
	 * overload below searches by shortcut id.
	 */
	public static BinderShortcut getBinderShortcut(String binderName) {
		Iterator<BinderShortcut> iterator = getAllBinderShortcuts().iterator();

		while (iterator.hasNext()) {
			BinderShortcut currentShortCut = iterator.next();

			if (currentShortCut.getBinderName().equals(binderName)) {
				return currentShortCut;
			}
		}
		return null;
	}

	public static BinderShortcut getBinderShortcut(int shortcutID) {
		Iterator<BinderShortcut> iterator = getAllBinderShortcuts().iterator();

		while (iterator.hasNext()) {
			BinderShortcut currentShortCut = iterator.next();
			if (currentShortCut.getShortcutId() == shortcutID) {
				return currentShortCut;
			}
		}
		return null;
	}

	/**
	 * Path of the shortcut as the document library shows it; needs the frame and its library.
	 */
	public static String getPath(BinderShortcut shortcut) {
		return instance.documentLibrary.getShortcutPath(shortcut);
	}

	/**
	 * Builds the content pane. Each non-null skin border panel goes to the matching side of a
	 * work-area panel, the work area sits in the center panel, and the center panel fills the
	 * content pane. initLanguageDependentGUI later adds the toolbar to the north of center, and
	 * initInternalFrameBar adds the taskbar to the south of the content pane.
	 */
	private void initKDesktopPane() {
		JComponent p;
		JPanel workarea = new JPanel(new BorderLayout());
		p = desktopSkin.getDesktopEastPanel();
		if (p != null) {
			workarea.add(p, BorderLayout.EAST);
		}

		p = desktopSkin.getDesktopWestPanel();
		if (p != null) {
			workarea.add(p, BorderLayout.WEST);
		}

		p = desktopSkin.getDesktopNorthPanel();
		if (p != null) {
			workarea.add(p, BorderLayout.NORTH);
		}

		p = desktopSkin.getDesktopSouthPanel();
		if (p != null) {
			workarea.add(p, BorderLayout.SOUTH);
		}

		p = desktopSkin.getDesktopCenterPanel();
		if (p != null) {
			workarea.add(p, BorderLayout.CENTER);
		}

		getContentPane().setLayout(new BorderLayout());

		center.setLayout(new BorderLayout());
		getContentPane().add(center, BorderLayout.CENTER);
		center.add(workarea, BorderLayout.CENTER);

		sheetManager = desktopSkin.getSheetManager();
	}

	/**
	 * Without a taskbar, the Taskbar action is marked as not visible.
	 */
	private void initInternalFrameBar() {
		JToolBar taskbar = desktopSkin.getTaskbar();
		if (taskbar != null) {
			getContentPane().add(taskbar, BorderLayout.SOUTH);
		} else {
			setVisible("soTaskbar", false);
		}
	}

	// init multiLinguistic support

	private static void initLanguageRegistry() {
		// Asks the server for its supported language codes and registers them with LocaleUtil. A
		// temporary outage or a remote error ends the session with code 28.
		try {
			String[] lngs;
			try {
				StatusLine.getInstance().pushMessage(lng("Loading language list..."));
				lngs = connection.supportedLng();
			} finally {
				StatusLine.getInstance().popMessage();
			}

			ArrayList<String> supported = new ArrayList<String>(Arrays.asList(lngs));
			LocaleUtil.setSupportedLng(supported);
		} catch (ServerTemporaryOutException tex) {
			Logger.getLogger(DesktopMain.class.getName()).log(Level.SEVERE, null, tex);
			System.err.println("*** FATAL ERROR: COULD NOT INITIALIZE THE REFERENCE TABLES. EXIT CODE = 28.");
			goodBye(28);
		} catch (RemoteException rex) {
			Logger.getLogger(DesktopMain.class.getName()).log(Level.SEVERE, null, rex);
			System.err.println("*** FATAL ERROR: COULD NOT INITIALIZE THE REFERENCE TABLES. EXIT CODE = 28.");
			goodBye(28);
		}
	}

	/**
	 * Splits a code at underscores: "fr" gives the language fr, "fr_CA" gives fr and CA, and
	 * "no_NO_NY" gives no, NO and NY. Everything after the second underscore, including further
	 * underscores, becomes the variant.
	 */
	private static Locale code2Locale(String code) {
		String lang = "";
		String country = "";
		String variant = "";

		int i = code.indexOf("_");
		if (i >= 0) {
			lang = code.substring(0, i);
			int i2 = code.indexOf("_", i + 1);
			if (i2 > 0) {
				country = code.substring(i + 1, i2);
				variant = code.substring(i2 + 1);
			} else {
				country = code.substring(i + 1);
			}
		} else {
			lang = code;
		}

		return new Locale(lang, country, variant);
	}

	/**
	 * Fetches the available reference tables and passes them, through reflection and inside a
	 * privileged block, to the private static preloading method of ClientReferenceTablesManager. A
	 * server shutdown only logs a warning. When nothing was fetched nothing is preloaded, and
	 * reflection errors are logged.
	 */
	private void preloadReferenceTables() {

		AccessController.doPrivileged(new PrivilegedAction<Void>() {
			public Void run() {

				try {
					ReferenceObject[] ros = null;
					try {
						StatusLine.getInstance().pushMessage(lng("Loading client references..."));

						ros = connection.getAvailableReferenceTables();
					} catch (ShutdownException sex) {
						DebugOutput.warning("The SOClass Server is shutting down. Cannot preload Reference tables.");
					} catch (RemoteException rex) {
						if (rex.getCause() instanceof ShutdownException) {
							DebugOutput.warning("The SOClass Server is shutting down. Cannot preload Reference tables.");
						} else {
							Logger.getLogger(DesktopMain.class.getName()).log(Level.SEVERE, null, rex);
						}
					} catch (ServerTemporaryOutException ex) {
						Logger.getLogger(DesktopMain.class.getName()).log(Level.SEVERE, null, ex);
					} finally {
						StatusLine.getInstance().popMessage();
					}

					if (ros != null) {

						Class<?> clazz = ClientReferenceTablesManager.class;
						Method method = clazz.getDeclaredMethod("preloading", ReferenceObject[].class);
						if (method != null) {
							method.setAccessible(true);
							// The array is cast to Object so that it is passed as the single
							// argument instead of being spread as varargs.
							method.invoke(null, (Object) ros);
						}
					}
				} catch (IllegalAccessException ex) {
					Logger.getLogger(DesktopMain.class.getName()).log(Level.SEVERE, null, ex);
				} catch (IllegalArgumentException ex) {
					Logger.getLogger(DesktopMain.class.getName()).log(Level.SEVERE, null, ex);
				} catch (InvocationTargetException ex) {
					Logger.getLogger(DesktopMain.class.getName()).log(Level.SEVERE, null, ex.getTargetException());

				} catch (NoSuchMethodException ex) {
					Logger.getLogger(DesktopMain.class.getName()).log(Level.SEVERE, null, ex);
				} catch (SecurityException ex) {
					Logger.getLogger(DesktopMain.class.getName()).log(Level.SEVERE, null, ex);
				}
				return null;
			}
		});
	}

	/**
	 * Preloads in a background thread only when the server property _Preload_Reference_Tables is
	 * "yes" in any letter case and the user's client preference also allows it. The thread is not
	 * joined, so loading continues alongside it.
	 */
	private void preloadReferenceTablesInOtherThread() {
		String preloadValue = getString("_Preload_Reference_Tables");
		if (preloadValue != null && preloadValue.equalsIgnoreCase("yes")) {

			// Check if we've over-ridden the preload on the client
			boolean isPreload = ClientPreferences.isRefTablePreload();

			if (isPreload) {
				// Create and start the load thread
				Thread thread = new Thread("Preload Preference Tables") {
					public void run() {
						preloadReferenceTables();
					}
				};
				thread.start();
			}
		}
	}

	/**
	 * Optional pause of SystemLoadingDelay milliseconds during load. A value of 0, a negative
	 * value or a missing property skips it, and an interrupt ends it early.
	 */
	private void systemLoadingDelay() {
		try {
			int delay = getPropertyInt("SystemLoadingDelay", 0);
			if (delay > 0) {
				DebugOutput.print("SystemLoadingDelay = " + delay);
				Thread.sleep(delay);
			}
		} catch (InterruptedException intex) {
		}
	}

	/**
	 * Set once by initSSL, so the key managers and the socket factory are installed only once per
	 * JVM.
	 */
	private static boolean hasSSLBeenInitialized = false;

	/**
	 * Called when the language changes; it refreshes KOptionPane's language-dependent values and
	 * the frame title.
	 */
	public void languageChanged(Locale newLocale) {

		initLanguageDependentVariables();
		setTitleI18n();
	}

	public static void initLanguageDependentVariables() {
		KOptionPane.initLanguageDependentVariables();
	}

	/**
	 * The title comes from the Title pattern: "{0} - {1}" with application name App and user user1
	 * gives "App - user1". Needs a connection for the user name.
	 */
	private void setTitleI18n() {
		Object[] args = {
				lng(getString("ApplicationName")),
				connection.getUserName()};
		String title = MessageFormat.format(getString("Title"), args);
		instance.setTitle(title);
	}

	/**
	 * Builds a HookAction for this frame and the given handler method name, with a menu-sized icon
	 * and the given action command.
	 */
	private Action createHookAction(String name, String smallIcon, String method, String actName) {
		Action act = new HookAction(name, createMenuItemIcon(smallIcon), this, method);
		act.putValue(Action.ACTION_COMMAND_KEY, actName);
		return act;
	}

	/**
	 * An icon that is not found stays null; an icon that is found is resized to IconSizeToolbar.
	 */
	private Icon createToolBarIcon(String iconName) {
		Icon icon = IconResourcer.getIcon(iconName);
		if (icon != null) {
			icon = getResizedToolbarIcon(icon);
		}
		return icon;

	}

	/**
	 * Stores a toolbar-sized icon under the "ToolbarIcon" key next to the menu icon; nothing is
	 * stored when no image is found.
	 */
	private void initActionToolBarIcon(Action act, String iconName) {
		Icon icon = createToolBarIcon(iconName);
		if (icon != null) {
			act.putValue("ToolbarIcon", icon);
		}
	}

	/**
	 * Registers every desktop action under its "so..." key, and setSelected, isSelected,
	 * setEnabled and setVisible reach them by those keys. Disconnect and New Folder start out not
	 * visible, Disconnect and the Window menu start disabled, and Document library, Mailbox,
	 * Toolbar and Taskbar start selected. loadDesktop later sets the selections from the saved
	 * record.
	 */
	private void createActions() {
		ActionMap amap = getActionMap();

		Action act;

		// MENU FILE

		act = new EmptyLngAction(lng("File"));
		act.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_F);
		amap.put("soMenuFile", act);

		amap.put("soMenuNew",
				new EmptyLngAction(lng("New"), createMenuItemIcon("img/Icon_New.gif")));

		act = createHookAction(lng("Folder"),
				"img/folder.gif",
				"jMenuItemNewDrawer_actionPerformed",
				"New Drawer");
		act.putValue("visible", Boolean.FALSE);

		amap.put("soMenuNewDrawer", act);

		amap.put("soMenuNewMail",
				createHookAction(lng("Mail"),
						"img/Icon_NewMsg.gif",
						"jMenuItemNewMail_actionPerformed",
						"New Mail"));

		act = new HookAction(lng("Disconnect"), this, "jMenuItemDisconnect_actionPerformed");
		act.putValue(Action.ACTION_COMMAND_KEY, "Disconnect");
		act.setEnabled(false);
		act.putValue("visible", Boolean.FALSE);
		// Ctrl+Alt+H. Exit uses Ctrl+Alt+X, Finder uses F3 and About uses Ctrl+F1.
		act.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_H, KeyEvent.CTRL_MASK | KeyEvent.ALT_MASK));
		amap.put("soDisconnect", act);

		act = createHookAction(lng("Exit"),
				"img/Btn_Exit.gif",
				"jMenuItemExit_actionPerformed",
				"Exit");
		initActionToolBarIcon(act, "img/Btn_Exit_na.gif");

		act.putValue(Action.SHORT_DESCRIPTION, lng("Exit"));
		act.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyEvent.CTRL_MASK | KeyEvent.ALT_MASK));
		amap.put("soExit", act);

		// /////////////////////////////////////////
		// MENU VIEW

		act = new EmptyLngAction(lng("View"));
		act.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_V);
		amap.put("soView", act);
		act = createHookAction(lng("Document library"),
				"img/Icon_Library.gif",
				"jCheckBoxMenuItemLib_actionPerformed",
				"DocLib");
		act.putValue("selected", Boolean.TRUE);
		amap.put("soDocumentLibrary", act);
		act = createHookAction(lng("Mailbox"),
				"img/Icon_Mail.gif",
				"jCheckBoxMenuItemMailbox_actionPerformed",
				"MailBox");
		act.putValue("selected", Boolean.TRUE);
		amap.put("soMailBox", act);

		act = new HookAction(lng("Toolbar"),
				this,
				"jCheckBoxMenuItemToolbar_actionPerformed");
		act.putValue(Action.ACTION_COMMAND_KEY, "Toolbar");
		act.putValue("selected", Boolean.TRUE);
		amap.put("soToolbar", act);
		act = new HookAction(lng("Taskbar"),
				this,
				"jCheckBoxMenuItemTaskbar_actionPerformed");
		act.putValue(Action.ACTION_COMMAND_KEY, "Taskbar");
		act.putValue("selected", Boolean.TRUE);
		amap.put("soTaskbar", act);

		// /////////////////////////////////////////
		// MENU WINDOW

		act = new EmptyLngAction(lng("Window"));
		act.putValue(Action.ACTION_COMMAND_KEY, "Window");
		act.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_W);
		act.setEnabled(false);
		amap.put("soWindow", act);
		act = new HookAction(lng("Clear Desktop"),
				this,
				"jMenuItemClearDesktop_actionPerformed"
		);
		act.putValue(Action.ACTION_COMMAND_KEY, "ClearDesktop");
		amap.put("soClearDesktop", act);

		// /////////////////////////////////////////
		// MENU HELP

		act = new EmptyLngAction(lng("Help"));
		act.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_H);
		amap.put("soHelp", act);

		act = createHookAction(lng("Finder"),
				"img/Search_Icon.gif",
				"jMenuItemWizard_actionPerformed",
				"Wizard");
		act.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));
		initActionToolBarIcon(act, "img/Search_Icon.gif");
		act.putValue(Action.SHORT_DESCRIPTION, lng("Finder"));
		amap.put("soFinder", act);

		act = createHookAction(lng("Contents"),
				"img/Help_Icon.gif",
				"jMenuItemHelp_actionPerformed",
				"Contents");
		initActionToolBarIcon(act, "img/Help_Icon.gif");
		act.putValue(Action.SHORT_DESCRIPTION, lng("Contents"));
		amap.put("soContents", act);

		Icon iconAbout = IconResourcer.getIcon("img/Icon_Desktop.gif");
		iconAbout = getResizedMenuitemAboutIcon(iconAbout);

		// This is the only label here formatted with the application name.
		act = new HookAction(lng("About {0}",
				new Object[]{getString("ApplicationName")}),
				iconAbout,
				this,
				"jMenuItemAbout_actionPerformed");
		act.putValue(Action.ACTION_COMMAND_KEY, "About");
		act.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F1, KeyEvent.CTRL_MASK));
		amap.put("soAbout", act);

		// /////////////////////////////////////////
		// MENU TOOLBAR

		act = createHookAction(lng("Document library"),
				"img/Icon_Library.gif",
				"toolbarLib_actionPerformed",
				"DocLibBtn");
		// The toolbar variants always show and select their folder, while the View menu check
		// items toggle it.
		initActionToolBarIcon(act, "img/Icon_Library.gif");
		act.putValue(Action.SHORT_DESCRIPTION, lng("Document library"));
		amap.put("soDocumentLibraryTB", act);
		act = createHookAction(lng("Mailbox"),
				"img/Icon_Mail.gif",
				"toolbarMailbox_actionPerformed",
				"MailBox");
		initActionToolBarIcon(act, "img/Icon_Mail.gif");
		act.putValue(Action.SHORT_DESCRIPTION, lng("Mailbox"));
		amap.put("soMailBoxTB", act);

	}

	/**
	 * Builds the actions, sets the title and installs the skin's menu bar and toolbar, each
	 * oriented for the default locale. A skin without a toolbar makes the Toolbar action not
	 * visible. The login progress is also advanced by 0.03.
	 */
	public void initLanguageDependentGUI() {

		createActions();

		setTitleI18n();

		// Create menu

		JMenuBar menuBar = desktopSkin.getDesktopMenuBar();
		if (menuBar != null) {
			setJMenuBar(menuBar);
			menuBar.applyComponentOrientation(ComponentOrientation.getOrientation(JComponent.getDefaultLocale()));
		}
		loginDialog.getProgressBarMonitor().add(0.03);

		DebugOutput.print("--> Registring Listeners...");

		// Create toolbar
		toolbar = desktopSkin.getDesktopToolBar();

		if (toolbar != null) {
			center.add(toolbar, BorderLayout.NORTH);
			toolbar.applyComponentOrientation(ComponentOrientation.getOrientation(JComponent.getDefaultLocale()));
		} else {
			setVisible("soToolbar", false);
		}
	}


	private Icon createMenuItemIcon(String key) {
		Icon icon = IconResourcer.getIcon(key);
		return getResizedMenuitemIcon(icon);
	}


	/**
	 * With IconSizeMenuItem at 0 the icon is returned unchanged. Otherwise it is scaled to a
	 * square of that size, unless DoNotResizeSimilarIcons is on and the width or the height is
	 * already within 10 percent. With a size of 16, a 17-pixel-wide icon gives 17/16 = 1.0625 and
	 * is kept, while a 24-pixel icon gives 1.5 and is scaled.
	 */
	public static Icon getResizedMenuitemIcon(Icon icon) {
		if (ICON_SIZE_MENUITEM != 0) {
			if (DO_NOT_RESIZE_SIMILAR_ICONS) {
				float w = (float) icon.getIconWidth() / ICON_SIZE_MENUITEM;
				float h = (float) icon.getIconHeight() / ICON_SIZE_MENUITEM;
				if ((w > 0.9 && w < 1.1) ||
						(h > 0.9 && h < 1.1)) {
					return icon;
				}
			}
			return IconResourcer.getScaledBaseIcon(icon, ICON_SIZE_MENUITEM, ICON_SIZE_MENUITEM);
		} else {
			return icon;
		}

	}

	/**
	 * Same rule as getResizedMenuitemIcon, using IconSizeMenuAbout.
	 */
	public static Icon getResizedMenuitemAboutIcon(Icon icon) {
		if (ICON_SIZE_MENUABOUT != 0) {
			if (DO_NOT_RESIZE_SIMILAR_ICONS) {
				float w = (float) icon.getIconWidth() / ICON_SIZE_MENUABOUT;
				float h = (float) icon.getIconHeight() / ICON_SIZE_MENUABOUT;
				if ((w > 0.9 && w < 1.1) ||
						(h > 0.9 && h < 1.1)) {
					return icon;
				}
			}

			return IconResourcer.getScaledBaseIcon(icon, ICON_SIZE_MENUABOUT, ICON_SIZE_MENUABOUT);
		} else {
			return icon;
		}

	}

	/**
	 * Same rule using IconSizeToolbar. ImageIcons go through getScaledIcon, and any other icon
	 * goes through getScaledBaseIcon.
	 */
	public static Icon getResizedToolbarIcon(Icon icon) {
		if (ICON_SIZE_TOOLBAR != 0) {
			if (DO_NOT_RESIZE_SIMILAR_ICONS) {
				float w = (float) icon.getIconWidth() / ICON_SIZE_TOOLBAR;
				float h = (float) icon.getIconHeight() / ICON_SIZE_TOOLBAR;
				if ((w > 0.9 && w < 1.1) ||
						(h > 0.9 && h < 1.1)) {
					return icon;
				}
			}

			return icon instanceof ImageIcon
					? IconResourcer.getScaledIcon((ImageIcon) icon,
					ICON_SIZE_TOOLBAR, ICON_SIZE_TOOLBAR)
					: IconResourcer.getScaledBaseIcon(icon,
					ICON_SIZE_TOOLBAR, ICON_SIZE_TOOLBAR);
		} else {
			return icon;
		}

	}

	/**
	 * Scales the height only, to IconHeightTaskbar; there is no similar-size exception here.
	 */
	public static Icon getResizedTaskbarIcon(Icon icon) {
		if (ICON_HEIGHT_TASKBAR != 0) {
			return icon instanceof ImageIcon
					? IconResourcer.getScaledIconHeight((ImageIcon) icon, ICON_HEIGHT_TASKBAR)
					: IconResourcer.getScaledBaseIconHeight(icon, ICON_HEIGHT_TASKBAR);
		} else {
			return icon;
		}
	}

	public static int getResizedTaskBarIconHeight() {
		return ICON_HEIGHT_TASKBAR;
	}

	/**
	 * Icon sizes in pixels, set from the client properties by initializeExternalProperties; 0
	 * means no resizing.
	 */
	private static int ICON_SIZE_MENUABOUT = 0;
	private static int ICON_SIZE_TOOLBAR = 0;
	private static int ICON_SIZE_MENUITEM = 0;

	private static int ICON_HEIGHT_TASKBAR = 0;

	/**
	 * When true, icons already within 10 percent of the target size are left unscaled.
	 */
	private static boolean DO_NOT_RESIZE_SIMILAR_ICONS = true;

	/**
	 * Reads icon sizes and display settings from clientProperties, so it must run after
	 * connection(). A positive toolbar size also becomes the default button icon size. The Global
	 * values stay unchanged when their properties are missing or do not parse.
	 */
	private void initializeExternalProperties() {
		ICON_SIZE_TOOLBAR = getPropertyInt("IconSizeToolbar", 0);
		if (ICON_SIZE_TOOLBAR > 0) {
			so.swing.Util.ICON_SIZE_BUTTON = ICON_SIZE_TOOLBAR;
		}
		ICON_SIZE_MENUITEM = getPropertyInt("IconSizeMenuItem", 0);
		ICON_SIZE_MENUABOUT = getPropertyInt("IconSizeMenuAbout", 0);

		ICON_HEIGHT_TASKBAR = getPropertyInt("IconHeightTaskbar", 0);

		DO_NOT_RESIZE_SIMILAR_ICONS = getPropertyBoolean("DoNotResizeSimilarIcons", true);

		Global.VISUAL_PAGE_DOT_PIXEL = getPropertyInt("VisualPageDotPixel", Global.VISUAL_PAGE_DOT_PIXEL);
		Global.VISUAL_PAGE_DOT_PERCENT = getPropertyInt("VisualPageDotPercent", Global.VISUAL_PAGE_DOT_PERCENT);

		Global.ALWAYS_HAVE_DAYS_OF_PREVIOUS_MONTH = getPropertyBoolean("AlwaysHaveDaysOfPreviousMonth", Global.ALWAYS_HAVE_DAYS_OF_PREVIOUS_MONTH);

	}

	// /////////////////////////////////////////
	// ACTIONS LISTENERS

	void jMenuItemAbout_actionPerformed(ActionEvent event) {
		// About dialog. " Trial" is appended to the version when the license serial number ends
		// with "Trial". Errors while fetching the license are logged and the dialog still opens.
		String appendToVersion = "";
		try {
			Map<String, Object> licenseInfo = connection.getLicenseInfo();
			Object sernum = licenseInfo.get("SerialNumber");
			if (sernum != null && sernum.toString().endsWith("Trial"))
				appendToVersion = " Trial";
		} catch (RemoteException ex) {
			Logger.getLogger(DesktopMain.class.getName()).log(Level.SEVERE, null, ex);
		} catch (ServerTemporaryOutException servex) {
			Logger.getLogger(DesktopMain.class.getName()).log(Level.SEVERE, null, servex);
		}

		Object aboutArgs[] = {getString("ApplicationName") + '\u2122',
				getString("ApplicationVersion") + appendToVersion,
				" " + "SOClass\u2122",
				Global.PROJECT_VERSION,
				"Copyright \u00A9 1996-" + new SimpleDateFormat("yyyy", Locale.US).format(new Date()) +
						" ACME SOFTWARE\nAll rights reserved"};
		String msg = lng("{0} version {1}\n\nPowered by {2} version {3}\n{4}",
				aboutArgs);

		// Passing an array makes the option pane show the text above the button panel.
		Object messages[] = { msg, null };

		JButton bLicenseInfo = new JButton("LICENSE");
		JButton bTrademarkInfo = new JButton("TRADEMARKS");

		JButton bModulesVersionInfo = new JButton("MODULES");

		JPanel panel = new JPanel(new BorderLayout());
		JPanel bPanel = new JPanel(new GridLayout(3, 1, 0, 5));
		bPanel.add(bTrademarkInfo);
		bPanel.add(bLicenseInfo);
		bPanel.add(bModulesVersionInfo);
		panel.add(bPanel, BorderLayout.EAST);

		messages[1] = panel;

		// Trademarks opens the help page about/trademarks/index.html in a read-only editor. If the
		// page cannot be found or loaded, nothing is shown.
		bTrademarkInfo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				URL url = null;
				JEditorPane jtp = null;
				try {
					url = Help.getURL("about/trademarks/index.html");
					if (url != null)
						jtp = new JEditorPane(url);
				} catch (Exception ex) {
					Logger.getLogger(DesktopMain.class.getName()).log(Level.SEVERE, null, ex);
				}
				if (jtp != null) {
					JScrollPane jsp = new JScrollPane(jtp);
					jsp.setPreferredSize(new Dimension(800, 400));
					jtp.setEditable(false);
					try {
						// Short pause before the dialog opens; an interrupt is ignored.
						Thread.sleep(200);
					} catch (InterruptedException ie) {
					}
					KOptionPane.showMessageDialog(DesktopMain.this, jsp, DesktopMain.lng("Trademarks"),
							JOptionPane.INFORMATION_MESSAGE);
				}
			}
		});

		// License details are built as HTML. There is a Demo or Trial line when the Demo flag is
		// true (Demo when no dates are set, Trial otherwise). Then come the serial number
		// ("Unknown" if absent), the validity dates in the current locale's short format, the
		// maximum user count, and ten personal-information fields, each shown as "Unknown" when
		// missing.
		bLicenseInfo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					Map<String, Object> licenseInfo = connection.getLicenseInfo();
					Object sernum = licenseInfo.get("SerialNumber");
					Date validFrom = (Date) licenseInfo.get("ValidFrom");
					Date validTo = (Date) licenseInfo.get("ValidTo");
					Object maxUsers = licenseInfo.get("MaxUser");
					Boolean demo = (Boolean) licenseInfo.get("Demo");
					Properties ui = (Properties) licenseInfo.get("PersonalInformation");

					if (sernum == null) {
						sernum = "Unknown";
					}

					StringBuilder sb = new StringBuilder();
					sb.append("<html>");
					DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, currentLocale());
					if (Boolean.TRUE.equals(demo)) {
						if (validFrom == null && validTo == null) {
							sb.append("Demo version").append("<p>");
						} else {
							sb.append("Trial version").append("<p>");
						}
					}
					sb.append("<table>");
					sb.append("<tr><td>Serial Number:</td><td>").append(sernum).append("</td></tr>");
					if (validFrom != null) {
						sb.append("<tr><td>Valid From:</td><td>").append(dateFormat.format(validFrom)).append("</td></tr>");
					}
					if (validTo != null) {
						sb.append("<tr><td>Valid To:</td><td>").append(dateFormat.format(validTo)).append("</td></tr>");
					}
					if (maxUsers != null) {
						sb.append("<tr><td>Maximum users:</td><td>").append(maxUsers).append("</td></tr>");
					}
					String keys[] = {
							"Common name", "CN",
							"Organizational unit name", "OU",
							"Organizational name", "O",
							"City or Locality", "L",
							"State or Province", "ST",
							"Country", "C",
							"Address", "STREET",
							"Phone", "PHONE",
							"Fax", "FAX",
							"E-mail", "MAIL"};

					// Entries alternate between label and property key, so the loop steps by two:
					// keys[0], "Common name", is looked up as CN.
					for (int i = 0; i < keys.length; i += 2) {
						sb.append("<tr><td>").append(keys[i]).append("</td><td>").append(ui.getProperty(keys[i + 1], "Unknown")).append("</td></tr>");
					}
					sb.append("</table></html>");
					KOptionPane.showMessageDialog(instance, sb.toString(), "License Information", JOptionPane.INFORMATION_MESSAGE);
				} catch (RemoteException ex) {
					Logger.getLogger(DesktopMain.class.getName()).log(Level.SEVERE, null, ex);
				} catch (ServerTemporaryOutException servex) {
					Logger.getLogger(DesktopMain.class.getName()).log(Level.SEVERE, null, servex);
				}
			}
		});

		// Modules shows a two-column HTML table of module names and versions from the server, or a
		// single empty row when there are none. Any error is logged, and then no dialog appears.
		bModulesVersionInfo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				JEditorPane jtp = null;
				try {
					Map<String, String> moduleVersions = connection.getModuleVersions();

					StringBuilder sb = new StringBuilder();
					sb.append("<html><body bgcolor=\"#ffffff\">");
					sb.append("<table width=\"100%\" ");
					sb.append("<tr><td width=\"60%\" bgcolor=\"#5678a0\">Module</td>");
					sb.append("<td width=\"40%\" bgcolor=\"#5678a0\">Version</td></tr>");
					if (moduleVersions != null && moduleVersions.size() > 0) {
						Iterator<?> iterator = moduleVersions.entrySet().iterator();
						Map.Entry<?, ?> entry;

						while (iterator.hasNext()) {
							entry = (Map.Entry<?, ?>) iterator.next();
							sb.append("<tr><td bgcolor=\"#e4eaff\">");
							sb.append(entry.getKey()).append("</td><td bgcolor=\"#e4eaff\">");
							sb.append(entry.getValue()).append("</td></tr>");
						}
					} else {
						sb.append("<tr><td></td><td></td></tr>");
					}
					sb.append("</table></body></html>");

					jtp = new JEditorPane("text/html", sb.toString());
				} catch (Exception ex) {
					Logger.getLogger(DesktopMain.class.getName()).log(Level.SEVERE, null, ex);
				}
				if (jtp != null) {
					JScrollPane jScrollPane = new JScrollPane(jtp);
					jScrollPane.setPreferredSize(new Dimension(280, 320));
					jtp.setEditable(false);
					try {
						Thread.sleep(200);
					} catch (InterruptedException ie) {
					}
					KOptionPane.showMessageDialog(DesktopMain.this, jScrollPane,
							DesktopMain.lng("Module versions information"),
							JOptionPane.INFORMATION_MESSAGE);
				}
			}
		});

		// Blocks until the About dialog is closed.
		KOptionPane.showConfirmDialog(instance, messages, lng("About"), JOptionPane.DEFAULT_OPTION,
				JOptionPane.INFORMATION_MESSAGE);

	}

	void jMenuItemWizard_actionPerformed(ActionEvent event) {
		VisualBinderManager.startPrepareFindProcess();

	}

	/**
	 * Opens the help index page; IO failures are logged.
	 */
	void jMenuItemHelp_actionPerformed(ActionEvent event) {
		try {
			Help.setPage(Help.getHelpIndexFile());
		} catch (IOException ioEx) {
			Logger.getLogger(DesktopMain.class.getName()).log(Level.SEVERE, null, ioEx);
		}
	}

	/**
	 * After confirmation, closes every sheet that agrees to close. Each successful close restarts
	 * the iteration with a fresh iterator, so sheets that refused are asked again. The loop ends
	 * once a full pass closes nothing.
	 */
	void jMenuItemClearDesktop_actionPerformed(ActionEvent event) {
		if (KOptionPane.showOptionDialog(this,
				lng("All opened documents will be closed!") + "\n" +
						lng("Do you want to clear desktop?"),
				lng("Clear Desktop"),
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE,
				null, null, null) == JOptionPane.YES_OPTION) {
			Iterator<Sheet> it = sheetManager.sheets();
			while (it.hasNext()) {
				Sheet sheet = it.next();
				if (sheetManager.close(sheet)) {
					it = sheetManager.sheets();
				}
			}
		}
	}

	void jMenuItemExit_actionPerformed(ActionEvent event) {
		goodBye(0);
	}

	/**
	 * Opens the visual for a new, empty folder built from a fresh shortcut that has no document
	 * keys.
	 */
	void jMenuItemNewDrawer_actionPerformed(ActionEvent event) {
		BinderShortcut bs = new BinderShortcut("new drawer", "drawer",
				Drawer.class.getName(),
				ClientDrawer.class.getName(),
				VisualDrawer.class.getName(),
				new DocumentKey[0],
				"img/folder.gif", "Folder");
		VisualBinderManager.createVisualBinder(bs, true, true);
	}

	void jMenuItemNewMail_actionPerformed(ActionEvent event) {
		if (mailBox != null) {
			mailBox.newMessage();
		}
	}

	/**
	 * Logs off on the calling thread and then starts the login sequence again on a new thread,
	 * because load asserts that it is not on the event dispatch thread.
	 */
	void jMenuItemDisconnect_actionPerformed(ActionEvent event) {

		logoff();

		new Thread(new Runnable() {
			public void run() {
				reInit();
			}
		}).start();
	}

	/**
	 * Shows or hides the library to match the menu check state, including its desktop icon when
	 * the library is iconified; the mailbox handler below does the same.
	 */
	void jCheckBoxMenuItemLib_actionPerformed(ActionEvent event) {
		if (documentLibrary != null) {
			boolean b = isSelected("soDocumentLibrary");
			documentLibrary.setVisible(b);
			if (documentLibrary.isIcon()) {
				documentLibrary.getDesktopIcon().setVisible(b);
			}
		}
	}

	/**
	 * Always shows, selects, raises and de-iconifies the library. A vetoed selection or de-iconify
	 * is ignored; toolbarMailbox_actionPerformed does the same for the mailbox.
	 */
	void toolbarLib_actionPerformed(ActionEvent event) {
		if (documentLibrary != null) {
			documentLibrary.setVisible(true);
			setSelected("soDocumentLibrary", true);
			documentLibrary.toFront();
			try {
				documentLibrary.setSelected(true);
			} catch (PropertyVetoException pve) {
			}
			if (documentLibrary.isIcon()) {
				documentLibrary.getDesktopIcon().setVisible(true);
				try {
					documentLibrary.setIcon(false);
				} catch (PropertyVetoException pve) {
				}
			}
		}
	}

	void jCheckBoxMenuItemMailbox_actionPerformed(ActionEvent event) {
		if (mailBox != null) {
			boolean b = isSelected("soMailBox");
			mailBox.setVisible(b);
			if (mailBox.isIcon()) {
				mailBox.getDesktopIcon().setVisible(b);
			}
		}
	}

	void toolbarMailbox_actionPerformed(ActionEvent event) {
		if (mailBox != null) {
			mailBox.setVisible(true);
			setSelected("soMailBox", true);
			mailBox.toFront();
			try {
				mailBox.setSelected(true);
			} catch (PropertyVetoException pve) {
			}
			if (mailBox.isIcon()) {
				mailBox.getDesktopIcon().setVisible(true);
				try {
					mailBox.setIcon(false);
				} catch (PropertyVetoException pve) {
				}
			}
		}
	}

	/**
	 * The event source must be a JCheckBoxMenuItem, whose state sets the toolbar's visibility. The
	 * work area and the content pane are then laid out again.
	 */
	void jCheckBoxMenuItemToolbar_actionPerformed(ActionEvent event) {
		if (toolbar != null) {
			JCheckBoxMenuItem cb = (JCheckBoxMenuItem) event.getSource();
			toolbar.setVisible(cb.isSelected());
			desktopSkin.invalidateWorkArea();
			getContentPane().invalidate();
			getContentPane().validate();
		}
	}

	void jCheckBoxMenuItemTaskbar_actionPerformed(ActionEvent event) {
		updateFrameBarVisible();
	}

	/**
	 * Applies the Taskbar action's selected state to the skin's taskbar. Does nothing before
	 * createActions has registered that action.
	 */
	void updateFrameBarVisible() {
		if (ACTION_MAP.get("soTaskbar") != null) {
			boolean vis = isSelected("soTaskbar");
			desktopSkin.updateTaskbarVisible(vis);
			getContentPane().invalidate();
			getContentPane().validate();
		}
	}

	// Key presses without modifiers count as user activity
	protected void processKeyEvent(KeyEvent e) {
		// Only key events without modifiers count, so shortcuts with Ctrl, Alt or Shift do not
		// update the activity time.
		if (e.getModifiers() == 0) setUserActivity();

		super.processKeyEvent(e);
	}

	/**
	 * Installs custom focus and repaint managers for the whole application before the frame is
	 * built.
	 */
	private static void createDefaultManagers() {
		FocusManager fm = new KernelFocusManager();
		FocusManager.setCurrentManager(fm);

		RepaintManager.setCurrentManager(new KernelRepaintManager());
	}

	/**
	 * The KVisualPage pools are created on the event dispatch thread. If the caller is already on
	 * that thread they are created directly and a warning is printed; otherwise invokeAndWait is
	 * used, so the call returns only after the pools exist.
	 */
	private void initPools() {
		Runnable runnable = new Runnable() {
			public void run() {
				KVisualPage.initPools();
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
			System.err.println("Warning - desktop loaded from the event dispatch thread");
		} else {
			try {
				SwingUtilities.invokeAndWait(runnable);
			} catch (InterruptedException iex) {
				Logger.getLogger(DesktopMain.class.getName()).log(Level.SEVERE, null, iex);
			} catch (InvocationTargetException inex) {
				Logger.getLogger(DesktopMain.class.getName()).log(Level.SEVERE, null, inex.getTargetException());
			}
		}
	}

	/**
	 * Appends value to a colon-separated list property: an empty property plus "a" gives "a", and
	 * adding "b" then gives "a:b".
	 */
	private static void addProperty(Properties prop, String key, String value) {
		String sVal = prop.getProperty(key, "").trim();
		if (sVal.length() > 0) {
			sVal = sVal + ':';
		}
		sVal = sVal + value;
		prop.setProperty(key, sVal);
	}

	/**
	 * Adds the X509 object factory class to the so.kernel.user.cert.SOX509ObjectFactory.kernel
	 * list once per JVM. The flag is checked and set under the class lock, so concurrent callers
	 * append it only once.
	 */
	private static void initX509Jndi() {
		synchronized (DesktopMain.class) {
			if (hasBeenInited) { // fix for multithreading
				return;
			}
			hasBeenInited = true;
		}

		Properties prop = System.getProperties();
		addProperty(prop, "so.kernel.user.cert.SOX509ObjectFactory.kernel",
				X509ObjFactory.class.getName());
	}

	/**
	 * Startup after createMainFrame: i18n, the progress dialog, client system properties, SSL and
	 * JNDI setup, the server connection, external properties, help, login and load, with the
	 * progress bar advanced along the way. A failed login ends the session with code 3. Must run
	 * off the event thread, because load asserts that.
	 */
	public void init() {
		DebugOutput.print(">>> DesktopMain.init");

		initI18n();

		initProgress(0, 200, "Loading, please wait...");

		Properties properties = System.getProperties();
		properties.put("so.app", "client");
		// A callback port, when given, also becomes the default RMI port.
		if (properties.getProperty("so.kernel.rmi.callback.port") != null)
			properties.put("so.kernel.rmi.default.port", properties.getProperty("so.kernel.rmi.callback.port"));

		initSSL();

		initX509Jndi();

		loginDialog.getProgressBarMonitor().add(0.02);

		DebugOutput.print("--> Connecting...");

		// Now actually connect to the server
		DebugOutput.print("hostName = \"" + hostName + "\" ");
		// Must come before initializeExternalProperties and login, which read clientProperties and
		// use the connection.
		connection();

		initializeExternalProperties();

		loginDialog.getProgressBarMonitor().add(0.02);

		DebugOutput.print("--> Loading Help...");
		new Help(Help.getHelpIndexFile());

		loginDialog.getProgressBarMonitor().add(0.02);

		DebugOutput.print("--> Checking identity...");
		if (!login()) {
			goodBye(3);
		}

		load();

		// After loading, orients the frame, the toolbar and the skin for the frame's locale, for
		// example right to left for Arabic or Hebrew.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				Locale l = instance.getLocale();
				instance.applyComponentOrientation(ComponentOrientation.getOrientation(l));
				if (instance.toolbar != null) {
					instance.toolbar.applyComponentOrientation(ComponentOrientation.getOrientation(l));
				}
				desktopSkin.applyComponentOrientation(ComponentOrientation.getOrientation(l));
			}
		});
	}

	/**
	 * Login again after Disconnect. It shows progress, builds a new frame, logs in (a failure ends
	 * the session with code 4) and loads the desktop. SSL, system properties and the existing
	 * connection object from the first init are reused; connection() is not called here.
	 */
	public static void reInit() {
		DebugOutput.print(">>> DesktopMain.relog");

		initProgress(0, 200, "Loading, please wait...");
		loginDialog.getProgressBarMonitor().add(0.1);
		createMainFrame();
		loginDialog.getProgressBarMonitor().add(0.05);
		if (!login()) {
			goodBye(4);
		}
		loginDialog.getProgressBarMonitor().add(0.05);

		instance.load();
	}

	/**
	 * Loads the format dictionary with a local disk cache. The hash of the cached item, if any, is
	 * sent to the server. When the server returns null, the cached bytes are decoded instead; when
	 * it returns a dictionary, that dictionary is stored in the cache with a new hash. Server or
	 * IO failures leave an empty dictionary. Each shared dictionary is initialized only if it is
	 * not loaded yet, so after a re-login the first dictionary stays in place.
	 */
	private void initFormatDictionary() {
		CommonFormatDictionary dict;
		try {
			StatusLine.getInstance().pushMessage(lng("Loading format dictionary..."));

			String id = "fmtdict";

			// Try the local disk caching

			LocalCacheItem cacheItem = LocalCache.loadCacheItem(id);
			byte hash[] = null;
			if (cacheItem != null) {
				hash = cacheItem.getHash();
			}

			dict = connection.loadFormatDictionary(hash);
			if (dict == null) {

				// Grab the data and convert back to a dictionary

				byte data[] = cacheItem.getData();
				dict = new CommonFormatDictionary();
				try {
					dict.setAsBytes(data);
				} catch (ClassNotFoundException cex) {
					Logger.getLogger(DesktopMain.class.getName()).log(Level.SEVERE, null, cex);
				} catch (IOException ioEx) {
					Logger.getLogger(DesktopMain.class.getName()).log(Level.SEVERE, null, ioEx);
				}
			} else {

				// Now store a copy to the local disk cache

				byte data[] = dict.getAsBytes();
				// The hash of the serialized bytes is stored with them and sent with the next
				// request.
				hash = so.kernel.core.cache.Util.hash(data);
				cacheItem = new LocalCacheItem(data, hash);
				LocalCache.saveCacheItem(id, cacheItem);
			}
		} catch (IOException e) {
			Logger.getLogger(DesktopMain.class.getName()).log(Level.SEVERE, null, e);
			dict = new CommonFormatDictionary();
		} catch (ServerTemporaryOutException ex) {
			Logger.getLogger(DesktopMain.class.getName()).log(Level.SEVERE, null, ex);
			dict = new CommonFormatDictionary();
		} finally {
			StatusLine.getInstance().popMessage();
		}
		if (!FormatDictionary.getInstance().isDictionaryLoaded()) {
			FormatDictionary.getInstance().initDictionary(dict);
		}
		if (!SharedFormatDictionary.getInstance().isDictionaryLoaded()) {
			SharedFormatDictionary.getInstance().initDictionary(dict);
		}
	}

	/**
	 * Initializes the client subsystems in a fixed order: screen savers, resources, the message
	 * window and the verifiers. It then loads the ARef verifier class by name (logging it if
	 * missing) and clears the property icons.
	 */
	private void initExternalClasses() {
		ScreenSaverRegistryImpl.instance.init();

		Resources.init();

		MessageWindow.init();

		ClientReferenceVerifier.init();
		ClientHTVerifier.init();
		try {
			Class.forName("so.aref.ext.client.ClientARefVerifier");
		} catch (ClassNotFoundException cnfEx) {
			Logger.getLogger(DesktopMain.class.getName()).log(Level.SEVERE, null, cnfEx);
		}

		IconResourcer.clearPropertyIcons();
	}

	/**
	 * Turns the user name into the directory name used by initDBDir. The name is uppercased with
	 * US rules and each letter A-Z is mapped to 155 - c, so A becomes Z and B becomes Y. Digits,
	 * hyphens and spaces are kept, and any other character is written as its hex code between
	 * underscores. For example "ab.1" becomes "ZY_2e_1".
	 */
	private static String rotString(String src) {
		StringBuilder res = new StringBuilder();
		src = src.toUpperCase(Locale.US);
		for (int i = 0; i < src.length(); i++) {
			char c = src.charAt(i);
			if (c >= 'A' && c <= 'Z') {
				c = (char) (155 - c);
				res.append(c);
			} else if ((c >= '0' && c <= '9') ||
					c == '-' ||
					c == ' ') {
				res.append(c);
			} else {
				String next = Integer.toHexString(c);
				res.append('_');
				res.append(next);
				res.append('_');
			}
		}
		return res.toString();
	}

	/**
	 * Points the file database at user.home/.SOClassCache/<server id>/.db/<encoded user name>,
	 * leaving out the server id when it is unknown, and creates its tables. Unless
	 * so.aref.cache.fs.backend is SQL, it also sets up the reference database under
	 * user.home/.SOClassCache/.arefdb/<encoded user name>, without the server id. Needs a
	 * logged-in user, since the name comes from getUserName.
	 */
	private void initDBDir() {
		// Initialize the file database buffer.

		System.setProperty("so.kernel.core.db.fs.spi", "so.kernel.core.db.fs.io.nio.NIOFactorySpi");
		File baseDir = new File(System.getProperty("user.home"));
		baseDir = new File(baseDir, ".SOClassCache");

		String serverId = LocalCache.getServerId();
		if (serverId != null) {
			baseDir = new File(baseDir, serverId);
		}

		baseDir = new File(baseDir, ".db");
		baseDir = new File(baseDir, rotString(getUserName()));
		System.setProperty("so.kernel.core.db.fs.spi.basedir", baseDir.getAbsolutePath());

		// Create the root directories for the tables.

		FSTableManager.init();

		if (!"SQL".equals(System.getProperty("so.aref.cache.fs.backend", "FSDB"))) {
			// Initialize the default page file reference buffers

			System.setProperty("so.kernel.core.aref.db.fs.spi", "so.kernel.core.aref.db.fs.io.nio.ARefNIOFactorySpi");
			baseDir = new File(System.getProperty("user.home"));
			baseDir = new File(baseDir, ".SOClassCache");

			baseDir = new File(baseDir, ".arefdb");
			baseDir = new File(baseDir, rotString(getUserName()));

			System.setProperty("so.kernel.core.aref.db.fs.spi.basedir", baseDir.getAbsolutePath());

			// Create the databases for the tables.

			ArefFSTableManager.init();
		}
	}

	/**
	 * Builds the desktop after login, off the event dispatch thread. First come the local
	 * database, the format dictionary, the subsystems and the user preferences. Then come the
	 * frame layout, the actions, the session and the optional reference preload. Last come the
	 * stored desktop record, the pools, the restored sheets, the system folders, zombie
	 * transaction cleanup, scaling and initFrame, followed by the login mail notice and the
	 * desktop save manager.
	 */
	public void load() {
		try {
			StatusLine.getInstance().pushMessage(lng("Preparing the system..."));

			initDBDir();
			// Checked after initDBDir. The steps below make blocking server calls and wait for the
			// look-and-feel and language changes to finish.
			Util._assert(!SwingUtilities.isEventDispatchThread(), "This method must be called outside of the EventDispatchThread");

			initFormatDictionary();
			initExternalClasses();

			// Force and drop any cached values before we load yet another new desktop
			ClientPreferences.dropCachedValues();

			initDesktopPreferences();
		} finally {
			StatusLine.getInstance().popMessage();
		}

		try {
			StatusLine.getInstance().pushMessage(lng("Preparing the system..."));
			loginDialog.getProgressBarMonitor().add(0.05);

			initKDesktopPane();
			initInternalFrameBar();
			initLanguageDependentVariables();
			initLanguageDependentGUI();
			ClientSession.install();
			preloadReferenceTablesInOtherThread();

			// Initialize our historical table name
			ClientHistoricalTableManager.getName();

			loginDialog.getProgressBarMonitor().add(0.05);

			DesktopRecord record;
			try {
				StatusLine.getInstance().pushMessage(lng("Loading the desktop persistence record..."));

				record = DesktopLoadManager.loadDesktopRecord();
			} finally {
				StatusLine.getInstance().popMessage();
			}

			initPools();


			loginDialog.getProgressBarMonitor().add(0.05);

			// Restores the saved sheets; initSystemFolders then picks the system folders out of
			// them.
			DesktopLoadManager.loadDesktop(record, true);

			loginDialog.getProgressBarMonitor().setToEnd(0.05);

			instance.initSystemFolders();

			systemLoadingDelay();

			loginDialog.getProgressBarMonitor().setToEnd(0.01);

			// *** Clean up any zombie transactions
			zapZombieTransactions();

			// Applies the saved global scale to the whole frame tree.
			ScaleManager.setNodeScale(instance, DesktopProperties.getGlobalScale());

			initFrame();


			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					VisualMailBox.MailNotifyDialog.showLoginMailNotifyDialog();
				}
			});

			DesktopSaveManager.startManager();

			connection.zapSingleResponse();
		} finally {
			StatusLine.getInstance().popMessage();
		}
	}

	private void zapZombieTransactions() {
		try {
			StatusLine.getInstance().pushMessage(lng("Cleaning the inactive transactions..."));
			connection.zapZombieTransactions();
		} catch (ServerTemporaryOutException ex) {
			Logger.getLogger(DesktopMain.class.getName()).log(Level.SEVERE, null, ex);
		} catch (RemoteException rex) {
			Logger.getLogger(DesktopMain.class.getName()).log(Level.SEVERE, null, rex);
		} finally {
			StatusLine.getInstance().popMessage();
		}
	}

	/**
	 * Installs the local cache, the resources and the resource cache; init runs it before anything
	 * else.
	 */
	private static void initI18n() {
		LocalCache.installLocalCache();
		Resources.installInstance();
		ResourceCache.installInstance();
	}

	// SSL initialization
	private static void initSSL() {

		// Runs once per JVM. It installs the user key manager and the trust/key manager and
		// requests a TLS context, printing any failure. It sets the trust store and random seed
		// properties to defaults when they are unset, and makes sure RMI uses a
		// ClientTransportLayer socket factory.
		if (!hasSSLBeenInitialized) {
			// Create and install our own user key manager
			UserKeyManager.init();

			// Create and install our own trust/key manager
			ClientTrustKeyManager.init();

			hasSSLBeenInitialized = true;

			// Request SSL context

			try {
				SSLContext.getInstance("TLS", "SunJSSE");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (NoSuchProviderException e) {
				e.printStackTrace();
			}

			// Default the trust key store, if we can find one

			if (System.getProperty("so.core.security.ssl.trustStore") == null) {
				// Trust store lookup order: first sslca.keystore on the class path. Then, for the
				// stand-alone client only, sslca.keystore inside sslca.jar next to the client jar,
				// used only if it can be opened. Finally lib/security/sslca.keystore from the
				// system class loader.
				if (DesktopMain.class.getClassLoader().getResource("sslca.keystore") != null) {
					System.setProperty("so.core.security.ssl.trustStore", DesktopMain.class.getClassLoader().getResource("sslca.keystore").toString());
				} else if (!isWebStart && !isApplet) {
					// The URL is derived from where this class was loaded: the class path part is
					// replaced by /sslca.keystore, and the jar name before "!" by sslca.jar.
					String url = DesktopMain.class.getResource("DesktopMain.class").toString();
					url = url.replaceFirst("/so/kernel/client/DesktopMain.class", "/sslca.keystore");
					url = url.replaceFirst("/[.[^/]]*?..jar!", "/sslca.jar!");
					// Check if we have the permission to use this store.

					try {
						InputStream in = new URL(url).openStream();
						in.close();
						System.setProperty("so.core.security.ssl.trustStore", url);

					} catch (Exception ex) {
						// Fall back to the keystore under the Java runtime directory.
						if (ClassLoader.getSystemClassLoader() != null) {
							if (ClassLoader.getSystemClassLoader().getResource("lib/security/sslca.keystore") != null) {
								System.setProperty("so.core.security.ssl.trustStore", ClassLoader.getSystemClassLoader().getResource("lib/security/sslca.keystore").toString());
							}
						}

					}
				}
			}
			if (System.getProperty("so.core.security.ssl.random") == null) {
				System.setProperty("so.core.security.ssl.random", "yes");
			}
			if (System.getProperty("so.core.security.ssl.randomFile") == null) {
				// The seed file lives in the user's home directory.
				System.setProperty("so.core.security.ssl.randomFile", System.getProperty("user.home") + "/so.randseed");
			}

			// Install the SOClass specific socket factory
			RMISocketFactory rsf = RMISocketFactory.getSocketFactory();
			// A factory that is not a ClientTransportLayer is replaced by writing the private
			// static field of RMISocketFactory through reflection, because setSocketFactory may be
			// called only once per JVM.
			if (!(rsf instanceof ClientTransportLayer)) {
				try {
					fac = new ClientTransportLayer();
					if (rsf == null) {
						RMISocketFactory.setSocketFactory(fac);
					} else {
						try {
							Class<?> clazz = RMISocketFactory.class;
							Field fld = clazz.getDeclaredField("factory");
							fld.setAccessible(true);
							fld.set(null, fac);
						} catch (IllegalAccessException ex) {
							Logger.getLogger(DesktopMain.class.getName()).log(Level.SEVERE, null, ex);
						} catch (IllegalArgumentException ex) {
							Logger.getLogger(DesktopMain.class.getName()).log(Level.SEVERE, null, ex);
						} catch (NoSuchFieldException ex) {
							Logger.getLogger(DesktopMain.class.getName()).log(Level.SEVERE, null, ex);
						} catch (SecurityException ex) {
							Logger.getLogger(DesktopMain.class.getName()).log(Level.SEVERE, null, ex);
						}
					}
				} catch (IOException ioEx) {
					Logger.getLogger(DesktopMain.class.getName()).log(Level.SEVERE, null, ioEx);
				}
			} else {
				fac = (ClientTransportLayer) rsf;
			}
		}
	}

	/**
	 * Needs initSSL to have set fac.
	 */
	public static void registerWildCard(Object wildCard, Handler handler) {
		fac.addWildCard(wildCard, new KTLHandlerAdapter(handler));
	}

	private static void matchProperty(String prop, String content) {
		String oldVal = System.getProperty(prop, "").trim();

		StringBuffer sb = new StringBuffer(oldVal);

		if (oldVal.length() > 0 && oldVal.charAt(oldVal.length() - 1) != ':') {
			sb.append(':');
		}

		sb.append(content);

		System.setProperty(prop, sb.toString());
	}

	/**
	 * Binds a new SOSpiImpl under security/SOSpi in the initial JNDI context, creating the
	 * security subcontext first when the lookup finds nothing. Naming errors, including a binding
	 * that already exists, are logged.
	 */
	private static void bindJNDIObjects() {
		Context ctx;
		try {
			ctx = new InitialContext();
			try {
				ctx.lookup("security");
			} catch (NameNotFoundException ne) {
				ctx.createSubcontext("security");
			}
			ctx.bind("security/SOSpi", new SOSpiImpl());
		} catch (NamingException ex) {
			Logger.getLogger(DesktopMain.class.getName()).log(Level.SEVERE, null, ex);
		}

	}

	/**
	 * Sets the local and remote preference provider classes unless they were already given as
	 * system properties.
	 */
	private static void setAppsPreferencesProviders() {

		final String local = "apps.localprefs.provider";
		final String remote = "apps.remoteprefs.provider";

		if (System.getProperty(local) == null) {
			System.setProperty(local, "so.kernel.client.appprefs.AppsPreferencesLocal");
		}

		if (System.getProperty(remote) == null) {
			System.setProperty(remote, "so.kernel.client.appprefs.AppsPreferencesRemote");
		}

	}

	/**
	 * Entry point of the stand-alone client, taking the arguments <Helpbase> [Server Host]. One
	 * argument leaves the host empty, which connection() turns into //:2006/; two arguments set
	 * the host; any other count prints the usage and exits with 24. It sets the client system
	 * properties and providers, logging and debug output, then builds the frame and runs init.
	 */
	public static void main(String args[]) {

		initCustomClientProperties();

		Initializer.init();
		Global.set_HOME_DIR();
		System.setProperty("so.kernel.Global.client", "active");
		System.setProperty("so.kernel.Global.server", "disabled");
		System.setProperty("so.kernel.Global.applet", "disabled");
		System.setProperty("so.kernel.Global.ula", "disabled");

		System.setProperty("so.kernel.core.data.factory.impl", "so.kernel.client.ClientDataVarFactoryImpl");

		System.setProperty("so.kernel.core.aref.cache.spi", "so.aref.ext.client.ClientCacheSpi");
		System.setProperty("so.kernel.core.aref.transport.spi", "so.aref.ext.client.ClientTransportSpi");

		// Select the client-side cache table manager
		if ("SQL".equals(System.getProperty("so.aref.cache.fs.backend", "FSDB"))) {
			System.setProperty("so.kernel.core.aref.fs.tablemanager.spi", "so.aref.dbfs.ext.FSDBWrapper");
		} else {
			System.setProperty("so.kernel.core.aref.fs.tablemanager.spi", "so.kernel.core.aref.db.fs.ArefFSTableManager");
		}

		String enableOCSP = System.getProperty("so.kernel.enableOCSP");
		// OCSP checking is set only when so.kernel.enableOCSP parses as a boolean; otherwise the
		// security property is left unchanged.
		Boolean bool = Bool.parseBoolean(enableOCSP);
		if (bool != null) {
			Security.setProperty("ocsp.enable", bool.toString());
		}
		// apps.prefs.provider
		setAppsPreferencesProviders();

		// Bind the SO Spi JNDI object
		bindJNDIObjects();

		Logger logger = Logger.getLogger("so.debug");
		// The so.debug logger is off by default, so its file and console handlers produce nothing
		// until its level is raised.
		logger.setLevel(Level.OFF);
		try {
			FileHandler fileHandler = new FileHandler("client.log");
			fileHandler.setFormatter(new SimpleFormatter());
			logger.addHandler(fileHandler);
		} catch (IOException ioEx) {
			Logger.getLogger(DesktopMain.class.getName()).log(Level.SEVERE, null, ioEx);
		}
		logger.addHandler(new ConsoleHandler());

		LogManager lm = LogManager.getLogManager();
		lm.addLogger(logger);

		// These classes are loaded only to run their class initialization. A missing class is
		// logged and startup continues.
		try {
			Class.forName("so.aref.ext.client.ClientTableDefFactory");
			Class.forName("so.aref.ext.client.msg.ContentKTLLoaderImpl");
		} catch (ClassNotFoundException cnfEx) {
			Logger.getLogger(DesktopMain.class.getName()).log(Level.SEVERE, null, cnfEx);
		}

		try {
			Class.forName("so.kernel.client.ut.VBStarted");
		} catch (ClassNotFoundException cnfEx) {
			Logger.getLogger(DesktopMain.class.getName()).log(Level.SEVERE, null, cnfEx);
		}

		String snodebug = System.getProperty("so.nodebug");
		// Debug output is off when so.nodebug is set to anything but "false". It is also off for
		// two or fewer arguments, or for three arguments with "-dnull" as the third, so "help
		// host" gives nodebug true.
		boolean nodebug = snodebug != null && !"false".equalsIgnoreCase(snodebug);

		if ((args.length <= 2) ||
				((args.length == 3) && args[2].equals("-dnull"))) {
			nodebug = true;
		}

		// set debug info only for application
		if (!nodebug) {
			// With debugging on, System.err is wrapped to print to System.out under the label
			// "Client Exception".
			System.setErr(new ErrorPrintStream(System.out, "Client Exception"));
		}

		isApplet = false;

		if (DesktopMain.class.getClassLoader() == null) {
			isWebStart = false;
		} else {
			// Web Start is detected by "jnlp" in the class loader's text form; a null class loader
			// means not Web Start.
			isWebStart = DesktopMain.class.getClassLoader().toString().indexOf("jnlp") > 0;
		}

		IconResourcer.setWebStart(isWebStart);

		// Add debug options to output stream
		args = DebugOutput.addFromCommandLine(args);

		DebugOutput.print(">>> DesktopMain.main - starting client session");
		// args is now the array returned by DebugOutput.addFromCommandLine, so the count here can
		// differ from the one checked above.
		if (args.length == 2) {
			// HelpBase (HREF)
			Help.setHelpBase(args[0]);
			// host
			hostName = args[1];
		} else if (args.length == 1) {
			// HelpBase (HREF)
			Help.setHelpBase(args[0]);
			hostName = "";
		} else {
			for (int i = 0; i < args.length; i++) {
				System.out.println("[" + i + "]=" + args[i]);
			}
			System.err.println("Syntax java so.kernel.client.DesktopMain <Helpbase> [Server Host]");
			System.err.println("Exit(24)");
			goodBye(24);
		}
		// debug info has been initialized

		if (nodebug) {
			// Without debugging, both standard streams are replaced by sinks that discard every
			// byte. This happens after the usage check, so the usage message can still print.
			System.setErr(new PrintStream(new OutputStream() {
				public void write(int b) {
				}
			}));
			System.setOut(new PrintStream(new OutputStream() {
				public void write(int b) {
				}
			}));
		}

		// Managers first, then the frame, then init on this main thread, which satisfies load's
		// rule of running off the event thread.
		createDefaultManagers();

		createMainFrame();

		instance.init();

		DebugOutput.print("<<< DesktopMain.main");
	}

	/**
	 * Once getTrustedAnchors has run, freeze stops further server requests and the stored set is
	 * returned as it is.
	 */
	private static boolean freeze = false;
	private static Set<TrustAnchor> trustedAnchors = null;

	/**
	 * Fetches the certificates from getTrustedKeyStore on the first call only and wraps each as a
	 * TrustAnchor without name constraints in an unmodifiable set; an empty server set gives an
	 * empty set. If the fetch fails or returns null, the result stays as it was (null on first
	 * use) and is not requested again.
	 */
	public static Set<TrustAnchor> getTrustedAnchors() {
		if (!freeze) {
			try {
				Set<X509Certificate> trustedCertificates = connection.getTrustedKeyStore();
				if (trustedCertificates != null) {
					if (!trustedCertificates.isEmpty()) {
						trustedAnchors = new HashSet<TrustAnchor>();
						for (X509Certificate cert : trustedCertificates) {
							trustedAnchors.add(new TrustAnchor(cert, null));
						}
						trustedAnchors = Collections.unmodifiableSet(trustedAnchors);
					} else {
						trustedAnchors = Collections.emptySet();
					}
				}
			} catch (RemoteException ex) {
				Logger.getLogger(DesktopMain.class.getName()).log(Level.SEVERE, null, ex);
			} catch (ServerTemporaryOutException ex) {
				Logger.getLogger(DesktopMain.class.getName()).log(Level.SEVERE, null, ex);
			}
			freeze = true;
		}
		return trustedAnchors;
	}

	private static Boolean decorateFrameTitlesWithMetalUI = null;

	/**
	 * Reads the skin property once and caches the result. Only the exact text "true" turns
	 * decoration on.
	 */
	public static boolean isDecorateFrameTitlesWithMetalUI() {
		if (decorateFrameTitlesWithMetalUI != null) {
			return decorateFrameTitlesWithMetalUI;
		}
		if ("true".equals(ClientSkinProperties.getSkinProperty("decorateFrameTitlesWithMetalUI"))) {
			decorateFrameTitlesWithMetalUI = Boolean.TRUE;
		} else {
			decorateFrameTitlesWithMetalUI = Boolean.FALSE;
		}
		return decorateFrameTitlesWithMetalUI;
	}

	/**
	 * Opens a new message for mail in the mailbox; does nothing when there is no mailbox.
	 */
	public void openNewMailWindow(InnerMail mail) {
		if (mailBox != null) {
			mailBox.newMessage(mail);
		}


	}

}
