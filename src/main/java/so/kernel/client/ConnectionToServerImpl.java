/*
 * Client side of the RMI link to the server. connect looks up the remote server object, and login
 * exports a callback object and obtains a remote session; nearly every other call forwards to that
 * session. The forwarding methods first pass through session(), which asks DesktopMain.reconnect
 * to restore a link marked down. They route each RemoteException through fail(), which marks the
 * link down and turns connection failures into ServerTemporaryOutException. Listeners are static
 * and shared by all instances; they hear connect, disconnect, login and logoff. User details are
 * fetched once at login and served from fields afterwards.
 */
package so.kernel.client;

import java.rmi.ConnectException;
import java.rmi.ConnectIOException;
import java.rmi.Naming;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.kernel.core.BinderShortcut;
import so.kernel.core.CommonFormatDictionary;
import so.kernel.core.ConnectionToServer;
import so.kernel.core.DataSet;
import so.kernel.core.DesktopInfo;
import so.kernel.core.DesktopRecord;
import so.kernel.core.LinkedFieldKeyInfo;
import so.kernel.core.ReferenceObject;
import so.kernel.core.Transaction;
import so.kernel.core.events.BrokerEvent;
import so.kernel.core.events.NotifyEvent;
import so.kernel.core.events.ServerEvent;
import so.kernel.core.events.special.ConnectionToServerListener;
import so.kernel.core.exceptions.ServerTemporaryOutException;
import so.kernel.core.mail.InnerMail;
import so.kernel.core.notary.Signatures;
import so.kernel.core.search.SearchCriteria;
import so.kernel.server.RemoteClient;
import so.kernel.server.RemoteServer;
import so.kernel.server.RemoteSession;

// The RMI connection. On a broken link fail() marks it disconnected and throws ServerTemporaryOutException.
public class ConnectionToServerImpl implements ConnectionToServer {

	/**
	 * Event kinds passed to fire; any value other than the first three is delivered to listeners
	 * as a logoff.
	 */
	private static final int CONNECT = 0, DISCONNECT = 1, LOGIN = 2, LOGOFF = 3;

	// Static: ClientTransactionManager registers before any connection exists.
	private static final List<ConnectionToServerListener> listeners = new CopyOnWriteArrayList<ConnectionToServerListener>();

	/**
	 * RMI name handed to Naming.lookup on connect.
	 */
	private final String url;
	/**
	 * Set by connect; loadClientProperties uses it without checking connected, and login after
	 * session() has run.
	 */
	private RemoteServer server;
	/**
	 * Non-null only between a successful login and logoff, which is exactly what isLogin reports;
	 * volatile because RMI and timer threads read it too.
	 */
	private volatile RemoteSession session;
	/**
	 * Set true by connect and false by fail on a broken link; session() reads it to decide whether
	 * to reconnect first.
	 */
	private volatile boolean connected;
	/**
	 * Exported to RMI before the first login attempt and unexported at logoff; the server pushes
	 * its events to it.
	 */
	private Callback callback;
	/**
	 * This field and the three below are filled once per successful login, so their getters make
	 * no remote calls and cannot fail.
	 */
	private String userName;
	private Integer userId;
	private byte[] userPhoto;
	private DesktopInfo desktopInfo;

	public ConnectionToServerImpl(String url) {
		this.url = url;
	}

	public static void addConnectionToServerListener(ConnectionToServerListener l) {
		listeners.add(l);
	}

	public static void removeConnectionToServerListener(ConnectionToServerListener l) {
		listeners.remove(l);
	}

	/**
	 * Notifies every registered listener in registration order; the copy-on-write list iterates
	 * over a snapshot, so a listener may unregister during the loop.
	 */
	private void fire(int type) {
		for (ConnectionToServerListener l : listeners) {
			switch (type) {
				case CONNECT: l.connect(this); break;
				case DISCONNECT: l.disconnect(this); break;
				case LOGIN: l.login(this); break;
				default: l.logoff(this);
			}
		}
	}

	/**
	 * A failed lookup throws before connected is set, so listeners hear CONNECT only after a
	 * successful lookup.
	 */
	public void connect() throws Exception {
		server = (RemoteServer) Naming.lookup(url);
		connected = true;
		fire(CONNECT);
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isLogin() {
		return session != null;
	}

	/**
	 * Only ConnectException and ConnectIOException count as a broken link: they mark the
	 * connection down, fire DISCONNECT and are rethrown as ServerTemporaryOutException with the
	 * original as cause. Any other RemoteException is returned, and callers throw it themselves
	 * with throw fail(e).
	 */
	private RemoteException fail(RemoteException e) throws ServerTemporaryOutException {
		if (e instanceof ConnectException || e instanceof ConnectIOException) {
			connected = false;
			fire(DISCONNECT);
			ServerTemporaryOutException t = new ServerTemporaryOutException(e.getMessage());
			t.initCause(e);
			throw t;
		}
		return e;
	}

	/**
	 * If the link is down, asks DesktopMain.reconnect to restore it and throws when that returns
	 * false; the returned session is null before login.
	 */
	private RemoteSession session() throws ServerTemporaryOutException {
		if (!connected && !DesktopMain.reconnect()) {
			throw new ServerTemporaryOutException("The server is not reachable");
		}
		return session;
	}

	/**
	 * Errors still go through fail, so a broken link here also marks the connection down.
	 */
	public Properties loadClientProperties() throws RemoteException, ServerTemporaryOutException {
		// Not through session(): reconnect() itself calls this method.
		try { return server.loadClientProperties(); } catch (RemoteException e) { throw fail(e); }
	}

	/**
	 * Returns false when the server returns no session, and leaves the previous user fields
	 * untouched; listeners hear LOGIN only on success.
	 */
	public boolean login(String name, char[] password) throws RemoteException, ServerTemporaryOutException {
		try {
			// A callback is created and exported only when none is held, so repeated refused
			// logins reuse one export; the port comes from the so.kernel.rmi.default.port system
			// property, and 0 lets RMI choose one.
			if (callback == null) {
				callback = new Callback();
				UnicastRemoteObject.exportObject(callback, Integer.getInteger("so.kernel.rmi.default.port", 0));
			}
			// Called only for its reconnect side effect; its result is ignored because no session
			// exists yet.
			session();
			RemoteSession s = server.login(name, password, callback);
			if (s == null) {
				return false;
			}
			// Asked once: the callers of these getters handle no remote errors.
			userName = s.getUserName();
			userId = s.getUserId();
			userPhoto = s.getUserPhoto();
			desktopInfo = s.getDesktopInfo();
			// Assigned last, so isLogin turns true only after all user details are cached.
			session = s;
		} catch (RemoteException e) {
			throw fail(e);
		}
		fire(LOGIN);
		return true;
	}

	/**
	 * The finally block drops the session, force-unexports the callback and notifies LOGOFF
	 * listeners even when the remote logoff fails, so the client ends logged off locally.
	 */
	public void logoff() throws RemoteException, ServerTemporaryOutException {
		try {
			session().logoff();
		} catch (RemoteException e) {
			throw fail(e);
		} finally {
			session = null;
			try {
				// With force set to true, the callback is unexported even while the server still
				// has calls to it pending or running.
				UnicastRemoteObject.unexportObject(callback, true);
			} catch (NoSuchObjectException ex) {
				Logger.getLogger(ConnectionToServerImpl.class.getName()).log(Level.SEVERE, null, ex);
			}
			callback = null;
			// Listeners hear LOGOFF after the session is already null, so isLogin returns false
			// inside their handlers.
			fire(LOGOFF);
		}
	}

	public String getUserName() {
		return userName;
	}

	public Integer getUserId() {
		return userId;
	}

	public byte[] getUserPhoto() {
		return userPhoto;
	}

	public DesktopInfo getDesktopInfo() {
		return desktopInfo;
	}

	/**
	 * Unlike the other forwarding methods, this one only logs failures of every kind, including a
	 * ServerTemporaryOutException, and never passes them to the caller.
	 */
	public void zapSingleResponse() {
		try {
			session().zapSingleResponse();
		} catch (Exception ex) {
			Logger.getLogger(ConnectionToServerImpl.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	/**
	 * This and the following methods share one pattern: session() checks or restores the link, the
	 * call goes to the remote session, and a RemoteException passes through fail().
	 */
	public String[] supportedLng() throws RemoteException, ServerTemporaryOutException {
		try { return session().supportedLng(); } catch (RemoteException e) { throw fail(e); }
	}

	public CommonFormatDictionary loadFormatDictionary(byte[] hash) throws RemoteException, ServerTemporaryOutException {
		try { return session().loadFormatDictionary(hash); } catch (RemoteException e) { throw fail(e); }
	}

	public ReferenceObject[] getAvailableReferenceTables() throws RemoteException, ServerTemporaryOutException {
		try { return session().getAvailableReferenceTables(); } catch (RemoteException e) { throw fail(e); }
	}

	public Map<String, Object> getLicenseInfo() throws RemoteException, ServerTemporaryOutException {
		try { return session().getLicenseInfo(); } catch (RemoteException e) { throw fail(e); }
	}

	public Map<String, String> getModuleVersions() throws RemoteException, ServerTemporaryOutException {
		try { return session().getModuleVersions(); } catch (RemoteException e) { throw fail(e); }
	}

	public Set<X509Certificate> getTrustedKeyStore() throws RemoteException, ServerTemporaryOutException {
		try { return session().getTrustedKeyStore(); } catch (RemoteException e) { throw fail(e); }
	}

	public DesktopRecord loadDesktopRecord() throws RemoteException, ServerTemporaryOutException {
		try { return session().loadDesktopRecord(); } catch (RemoteException e) { throw fail(e); }
	}

	public void saveDesktopRecord(DesktopRecord record) throws RemoteException, ServerTemporaryOutException {
		try { session().saveDesktopRecord(record); } catch (RemoteException e) { throw fail(e); }
	}

	public Map<String, List<BinderShortcut>> getLibrary() throws RemoteException, ServerTemporaryOutException {
		try { return session().getLibrary(); } catch (RemoteException e) { throw fail(e); }
	}

	public Transaction createTransaction(Object binderType, int shortcutId, String operation, DataSet keys)
			throws RemoteException, ServerTemporaryOutException {
		try { return session().createTransaction(binderType, shortcutId, operation, keys); } catch (RemoteException e) { throw fail(e); }
	}

	public boolean checkTransaction(Transaction t) throws RemoteException, ServerTemporaryOutException {
		try { return session().checkTransaction(t); } catch (RemoteException e) { throw fail(e); }
	}

	public DataSet startTransaction(Transaction t, DataSet keys) throws RemoteException, ServerTemporaryOutException {
		try { return session().startTransaction(t, keys); } catch (RemoteException e) { throw fail(e); }
	}

	public boolean[] checkAccessRightGCF(Transaction t, int[] opIds) throws RemoteException, ServerTemporaryOutException {
		try { return session().checkAccessRightGCF(t, opIds); } catch (RemoteException e) { throw fail(e); }
	}

	public ServerEvent applyMiddleEvent(Transaction t, ServerEvent e) throws RemoteException, ServerTemporaryOutException {
		try { return session().applyMiddleEvent(t, e); } catch (RemoteException ex) { throw fail(ex); }
	}

	public ServerEvent commitTransaction(Transaction t, DataSet data, String opName, Signatures signatures,
			Object uaWildcard) throws RemoteException, ServerTemporaryOutException {
		try { return session().commitTransaction(t, data, opName, signatures, uaWildcard); } catch (RemoteException e) { throw fail(e); }
	}

	public ServerEvent rollbackTransaction(Transaction t, DataSet data) throws RemoteException, ServerTemporaryOutException {
		try { return session().rollbackTransaction(t, data); } catch (RemoteException e) { throw fail(e); }
	}

	public void cancelTransaction(Transaction t) throws RemoteException, ServerTemporaryOutException {
		try { session().cancelTransaction(t); } catch (RemoteException e) { throw fail(e); }
	}

	public Object find(Object binderType, int shortcutId, SearchCriteria criteria)
			throws RemoteException, ServerTemporaryOutException {
		try { return session().find(binderType, shortcutId, criteria); } catch (RemoteException e) { throw fail(e); }
	}

	public Object performAttachedFinder(Object binderType, LinkedFieldKeyInfo keyInfo, SearchCriteria criteria)
			throws RemoteException, ServerTemporaryOutException {
		try { return session().performAttachedFinder(binderType, keyInfo, criteria); } catch (RemoteException e) { throw fail(e); }
	}

	public void zapZombieTransactions() throws RemoteException, ServerTemporaryOutException {
		try { session().zapZombieTransactions(); } catch (RemoteException e) { throw fail(e); }
	}

	public List<InnerMail> getMail() throws RemoteException, ServerTemporaryOutException {
		try { return session().getMail(); } catch (RemoteException e) { throw fail(e); }
	}

	public void sendMail(InnerMail mail) throws RemoteException, ServerTemporaryOutException {
		try { session().sendMail(mail); } catch (RemoteException e) { throw fail(e); }
	}

	public boolean checkPassword(char[] password) throws RemoteException, ServerTemporaryOutException {
		try { return session().checkPassword(password); } catch (RemoteException e) { throw fail(e); }
	}

	// The server's push channel: notifications and broker replies.
	private static class Callback implements RemoteClient {
		/**
		 * Invoked by the server on an RMI thread, not the event dispatch thread; hands the
		 * notification to DesktopMain.
		 */
		public void notify(NotifyEvent e) {
			DesktopMain.notifyClient(e);
		}

		/**
		 * Hands each broker event pushed by the server to DesktopMain.
		 */
		public void callback(BrokerEvent e) {
			DesktopMain.recieveCallbackEvent(e);
		}
	}
}
