// Stand-in for the document server: serves the client over RMI from the data files of its data directory,
// keeps documents, transactions, desktop records and mail in memory and takes console commands from stdin.
package so.kernel.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.kernel.core.BinderShortcut;
import so.kernel.core.CommonFormatDictionary;
import so.kernel.core.DataSet;
import so.kernel.core.DesktopRecord;
import so.kernel.core.DocumentKey;
import so.kernel.core.ReferenceObject;
import so.kernel.core.Transaction;
import so.kernel.core.events.BrokerEvent;
import so.kernel.core.events.NotifyEvent;
import so.kernel.core.events.QueryManagerEvent;
import so.kernel.core.events.ServerEvent;
import so.kernel.core.exceptions.ShutdownException;
import so.kernel.core.mail.InnerMail;
import so.rmi.transport.server.ServerTransportLayer;

public class Server implements RemoteServer {

	static final String NAME = "so.kernel.server.Server";
	private static final String DOCUMENT = "so.kernel.core.Document";
	private static final String PERSONAL[] = {"CN", "OU", "O", "L", "ST", "C", "STREET", "PHONE", "FAX", "MAIL"};

	final int port;
	final File dataDir;
	final ServerTransportLayer transport;
	final Properties clientProps = new Properties();
	final Map<String, String> users;
	final String[] languages;
	final Map<String, Object> licenseInfo = new HashMap<String, Object>();
	final Map<String, String> modules = new TreeMap<String, String>();
	final CommonFormatDictionary dictionary = new CommonFormatDictionary();
	final byte[] dictionaryHash;
	final ReferenceObject[] refTables;
	final Set<X509Certificate> trusted = new HashSet<X509Certificate>();
	final Map<Integer, BinderShortcut> shortcuts = new LinkedHashMap<Integer, BinderShortcut>();
	final Map<Integer, int[]> middleEvents = new HashMap<Integer, int[]>();
	final Map<String, List<BinderShortcut>> library = new LinkedHashMap<String, List<BinderShortcut>>();
	final Map<Integer, Map<String, LinkedHashMap<String, Object>>> documents = new HashMap<Integer, Map<String, LinkedHashMap<String, Object>>>();
	final SecureRandom random = new SecureRandom();
	private final Map<String, UserState> states = new HashMap<String, UserState>();
	private final List<Session> sessions = new ArrayList<Session>();
	private final ExecutorService callbacks;
	private Registry registry;
	private long lastId;
	volatile boolean shutdown;

	static class UserState {
		final Map<Transaction, Transaction> live = new HashMap<Transaction, Transaction>();
		final Map<Transaction, Transaction> stale = new HashMap<Transaction, Transaction>();
		final List<InnerMail> mail = new ArrayList<InnerMail>();
		// Callbacks for a user not logged in; zapSingleResponse drops them.
		final List<BrokerEvent> held = new ArrayList<BrokerEvent>();
		DesktopRecord desktop;
	}

	private Server(int port, File dataDir) throws Exception {
		this.port = port;
		this.dataDir = dataDir;
		clientProps.putAll(load("client.properties"));
		users = load("users.properties");
		for (String key : users.keySet()) {
			if (key.endsWith(".password")) {
				states.put(key.substring(0, key.length() - 9), new UserState());
			}
		}

		Map<String, String> license = load("license.properties");
		SimpleDateFormat dates = new SimpleDateFormat("yyyy-MM-dd");
		licenseInfo.put("SerialNumber", license.get("SerialNumber"));
		for (String d : new String[] {"ValidFrom", "ValidTo"}) {
			if (license.get(d) != null) {
				licenseInfo.put(d, dates.parse(license.get(d)));
			}
		}
		int maxUser = Integer.parseInt(license.get("MaxUser"));
		licenseInfo.put("MaxUser", Integer.valueOf(maxUser));
		licenseInfo.put("Demo", Boolean.valueOf(license.get("Demo")));
		Properties personal = new Properties();
		for (String k : PERSONAL) {
			if (license.get(k) != null) {
				personal.setProperty(k, license.get(k));
			}
		}
		licenseInfo.put("PersonalInformation", personal);
		transport = new ServerTransportLayer(maxUser);

		modules.putAll(load("modules.properties"));
		Map<String, String> props = load("server.properties");
		languages = props.get("languages").split(",");
		List<ReferenceObject> tables = new ArrayList<ReferenceObject>();
		for (Map.Entry<String, String> e : props.entrySet()) {
			if (e.getKey().startsWith("format.")) {
				dictionary.put(e.getKey().substring(7), e.getValue());
			} else if (e.getKey().startsWith("reftable.")) {
				tables.add(new ReferenceObject(e.getKey().substring(9),
						new ArrayList<String>(Arrays.asList(e.getValue().split(",")))));
			}
		}
		refTables = tables.toArray(new ReferenceObject[tables.size()]);
		dictionaryHash = so.kernel.core.cache.Util.hash(dictionary.getAsBytes());

		File pem = new File(dataDir, "trusted.pem");
		if (pem.exists()) {
			InputStream in = new FileInputStream(pem);
			try {
				for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
					trusted.add((X509Certificate) c);
				}
			} finally {
				in.close();
			}
		}

		// <shortcutId>=<folder>|<caption>|<binderName>|<middle event ids>
		for (Map.Entry<String, String> e : load("library.properties").entrySet()) {
			Integer id = Integer.valueOf(e.getKey());
			String[] f = e.getValue().split("\\|");
			BinderShortcut sc = new BinderShortcut(f[1], f[2], DOCUMENT, DOCUMENT, "so.kernel.client.VisualBinder",
					new DocumentKey[0], "img/Document.gif", f[2]);
			sc.setShortcutId(id.intValue());
			shortcuts.put(id, sc);
			String[] ev = f[3].split(",");
			int[] ids = new int[ev.length];
			for (int i = 0; i < ev.length; i++) {
				ids[i] = Integer.parseInt(ev[i].trim());
			}
			middleEvents.put(id, ids);
			documents.put(id, new LinkedHashMap<String, LinkedHashMap<String, Object>>());
			List<BinderShortcut> folder = library.get(f[0]);
			if (folder == null) {
				folder = new ArrayList<BinderShortcut>();
				library.put(f[0], folder);
			}
			folder.add(sc);
		}
		// <shortcutId>.<key>.<field>=<value>
		for (Map.Entry<String, String> e : load("documents.properties").entrySet()) {
			String[] k = e.getKey().split("\\.", 3);
			Map<String, LinkedHashMap<String, Object>> docs = documents.get(Integer.valueOf(k[0]));
			LinkedHashMap<String, Object> doc = docs.get(k[1]);
			if (doc == null) {
				doc = new LinkedHashMap<String, Object>();
				docs.put(k[1], doc);
			}
			doc.put(k[2], e.getValue());
		}

		callbacks = Executors.newSingleThreadExecutor(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "Server callbacks");
				t.setDaemon(true);
				return t;
			}
		});
	}

	/** A properties file of the data dir, in file order (documents keep their field order). */
	private Map<String, String> load(String name) throws IOException {
		final Map<String, String> map = new LinkedHashMap<String, String>();
		InputStreamReader in = new InputStreamReader(new FileInputStream(new File(dataDir, name)), "UTF-8");
		try {
			new Properties() {
				@Override
				public synchronized Object put(Object key, Object value) {
					return map.put((String) key, (String) value);
				}
			}.load(in);
		} finally {
			in.close();
		}
		return map;
	}

	public static Server start(int port, File dataDir) throws Exception {
		Server s = new Server(port, dataDir);
		s.registry = LocateRegistry.createRegistry(port, null, s.transport);
		s.registry.rebind(NAME, UnicastRemoteObject.exportObject(s, port, null, s.transport));
		System.out.println("Server listening on port " + port);
		return s;
	}

	public void stop() {
		List<Session> all;
		synchronized (this) {
			all = new ArrayList<Session>(sessions);
			sessions.clear();
		}
		for (Session s : all) {
			unexport(s);
		}
		unexport(this);
		unexport(registry);
		transport.close();
		callbacks.shutdown();
	}

	private static void unexport(Remote r) {
		try {
			UnicastRemoteObject.unexportObject(r, true);
		} catch (NoSuchObjectException ex) {
			// already gone
		}
	}

	public Properties loadClientProperties() throws RemoteException {
		return clientProps;
	}

	public RemoteSession login(String user, char[] password, RemoteClient client) throws RemoteException {
		checkShutdown();
		String pw = users.get(user + ".password");
		if (pw == null || !pw.equals(new String(password))) {
			return null;
		}
		Session s = new Session(this, user, client);
		synchronized (this) {
			UserState st = states.get(user);
			st.stale.putAll(st.live);
			st.live.clear();
			sessions.add(s);
		}
		UnicastRemoteObject.exportObject(s, port, null, transport);
		System.out.println("login " + user);
		return s;
	}

	void checkShutdown() throws ShutdownException {
		if (shutdown) {
			throw new ShutdownException("The server is shutting down.");
		}
	}

	void logoff(Session s) {
		synchronized (this) {
			sessions.remove(s);
		}
		unexport(s);
		System.out.println("logoff " + s.user);
	}

	synchronized UserState state(String user) {
		return states.get(user);
	}

	synchronized long nextId() {
		return ++lastId;
	}

	BinderShortcut shortcut(int id) throws RemoteException {
		BinderShortcut sc = shortcuts.get(Integer.valueOf(id));
		if (sc == null) {
			throw new RemoteException("Unknown shortcut " + id);
		}
		return sc;
	}

	/** A copy of the document: an empty one for no key or an unknown key. */
	synchronized DataSet document(int shortcutId, String key) {
		LinkedHashMap<String, Object> doc = key == null ? null : documents.get(Integer.valueOf(shortcutId)).get(key);
		DataSet ds = new DataSet();
		ds.tryToSetContent(doc == null ? new LinkedHashMap<String, Object>() : new LinkedHashMap<String, Object>(doc));
		return ds;
	}

	// Named field: equals the text; no field: any field contains it, in any case.
	synchronized LinkedHashMap<String, LinkedHashMap<String, Object>> select(List<Integer> ids, String field, String text) {
		LinkedHashMap<String, LinkedHashMap<String, Object>> found = new LinkedHashMap<String, LinkedHashMap<String, Object>>();
		for (Integer id : ids) {
			for (Map.Entry<String, LinkedHashMap<String, Object>> d : documents.get(id).entrySet()) {
				boolean hit = false;
				for (Map.Entry<String, Object> f : d.getValue().entrySet()) {
					String v = String.valueOf(f.getValue());
					if (!hit && field == null) {
						hit = v.toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT));
					} else if (!hit && field.equals(f.getKey())) {
						hit = v.equals(text);
					}
				}
				if (hit) {
					found.put(d.getKey(), new LinkedHashMap<String, Object>(d.getValue()));
				}
			}
		}
		return found;
	}

	void sendMail(InnerMail mail) throws RemoteException {
		synchronized (this) {
			UserState st = states.get(mail.getTo());
			if (st == null) {
				throw new RemoteException("Unknown recipient: " + mail.getTo());
			}
			st.mail.add(mail);
		}
		push(mail.getTo(), new NotifyEvent(NotifyEvent.MAIL, mail));
	}

	/** Hands the event to the user's sessions (every session for a null user) on the callback thread. */
	private String push(String user, final Object event) {
		List<Session> to = new ArrayList<Session>();
		synchronized (this) {
			if (user != null && !states.containsKey(user)) {
				return "unknown user " + user;
			}
			for (Session s : sessions) {
				if (user == null || s.user.equals(user)) {
					to.add(s);
				}
			}
			if (to.isEmpty() && event instanceof BrokerEvent) {
				states.get(user).held.add((BrokerEvent) event);
			}
		}
		for (final Session s : to) {
			if (s.client == null) {
				continue;
			}
			callbacks.execute(new Runnable() {
				public void run() {
					try {
						if (event instanceof NotifyEvent) {
							s.client.notify((NotifyEvent) event);
						} else {
							s.client.callback((BrokerEvent) event);
						}
					} catch (RemoteException ex) {
						// A client out of reach does not stop the server.
						Logger.getLogger(Server.class.getName()).log(Level.SEVERE, null, ex);
					}
				}
			});
		}
		return user != null && to.isEmpty() ? user + " is not logged in" : "sent to " + to.size() + " session(s)";
	}

	/** Runs one console command and answers the text to print. */
	public String command(String line) {
		String[] w = line.trim().split("\\s+", 3);
		try {
			if (w[0].equals("notify") && (w[2].equals("delete") || w[2].equals("loginRestrict"))) {
				return push(w[1], new NotifyEvent(NotifyEvent.USER, w[2]));
			} else if (w[0].equals("message")) {
				return push(w[1], new NotifyEvent(NotifyEvent.MESSAGE, w[2]));
			} else if (w[0].equals("reftable")) {
				return push(null, new NotifyEvent(NotifyEvent.REFERENCE_TABLE, w[1]));
			} else if (w[0].equals("resources")) {
				return push(null, new NotifyEvent(NotifyEvent.RESOURCES, null));
			} else if (w[0].equals("reply")) {
				return push(w[1], new BrokerEvent(Long.valueOf(w[2])));
			} else if (w[0].equals("query")) {
				String[] q = w[2].split("\\s+");
				int id = Integer.parseInt(q[0]);
				BinderShortcut sc = shortcut(id);
				if (!documents.get(Integer.valueOf(id)).containsKey(q[1])) {
					return "no document " + q[1] + " in shortcut " + id;
				}
				ServerEvent e = new ServerEvent(Integer.parseInt(q[2]), document(id, q[1]), sc);
				return push(w[1], new QueryManagerEvent(Long.valueOf(nextId()), e));
			} else if (w[0].equals("send")) {
				return "sent to " + transport.send(w[1], w[2]) + " channel(s)";
			} else if (w[0].equals("shutdown")) {
				String r = push(null, new NotifyEvent(NotifyEvent.SHUTDOWN, null));
				shutdown = true;
				return r;
			} else if (w[0].equals("quit")) {
				stop();
				return "bye";
			}
		} catch (RemoteException ex) {
			return ex.getMessage();
		} catch (RuntimeException ex) {
			// a missing or malformed argument: the usage below
		}
		return "commands: notify USER delete|loginRestrict, message USER TEXT, reftable NAME, resources,"
				+ " reply USER ID, query USER SHORTCUT_ID KEY EVENT_ID, send WILDCARD TEXT, shutdown, quit";
	}

	public static void main(String[] args) throws Exception {
		Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 2006,
				new File(args.length > 1 ? args[1] : "stubs/server"));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			if (line.trim().length() > 0) {
				System.out.println(server.command(line));
				if (line.trim().equals("quit")) {
					System.exit(0);
				}
			}
		}
		// stdin closed (started in the background): the exported objects keep the server running.
	}
}
