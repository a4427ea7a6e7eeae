// Stand-in for the document server's user session: one per login, exported on the server's port.
package so.kernel.server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import so.kernel.core.AbstractOperation;
import so.kernel.core.BinderShortcut;
import so.kernel.core.CommonFormatDictionary;
import so.kernel.core.DataSet;
import so.kernel.core.DesktopInfo;
import so.kernel.core.DesktopRecord;
import so.kernel.core.LinkedFieldKeyInfo;
import so.kernel.core.ReferenceObject;
import so.kernel.core.Transaction;
import so.kernel.core.TransactionEvent;
import so.kernel.core.events.ServerEvent;
import so.kernel.core.mail.InnerMail;
import so.kernel.core.notary.Signatures;
import so.kernel.core.search.SearchCriteria;

class Session implements RemoteSession {

	final Server server;
	final String user;
	final RemoteClient client;
	private volatile boolean ended;

	Session(Server server, String user, RemoteClient client) {
		this.server = server;
		this.user = user;
		this.client = client;
	}

	private void check() throws RemoteException {
		server.checkShutdown();
		if (ended) {
			throw new RemoteException("The session of " + user + " has ended.");
		}
	}

	private String property(String name) {
		return server.users.get(user + "." + name);
	}

	public String getUserName() throws RemoteException {
		check();
		return user;
	}

	public Integer getUserId() throws RemoteException {
		check();
		return Integer.valueOf(property("id"));
	}

	public byte[] getUserPhoto() throws RemoteException {
		check();
		String photo = property("photo");
		try {
			return photo == null ? null : Files.readAllBytes(new File(server.dataDir, photo).toPath());
		} catch (IOException ex) {
			throw new RemoteException("Cannot read the photo of " + user, ex);
		}
	}

	public String[] supportedLng() throws RemoteException {
		check();
		return server.languages;
	}

	public DesktopInfo getDesktopInfo() throws RemoteException {
		check();
		return new DesktopInfo(property("laf"), property("language"), property("numerical"));
	}

	public CommonFormatDictionary loadFormatDictionary(byte[] hash) throws RemoteException {
		check();
		return Arrays.equals(hash, server.dictionaryHash) ? null : server.dictionary;
	}

	public ReferenceObject[] getAvailableReferenceTables() throws RemoteException {
		check();
		return server.refTables;
	}

	public Map<String, Object> getLicenseInfo() throws RemoteException {
		check();
		return server.licenseInfo;
	}

	public Map<String, String> getModuleVersions() throws RemoteException {
		check();
		return server.modules;
	}

	public Set<X509Certificate> getTrustedKeyStore() throws RemoteException {
		check();
		return server.trusted;
	}

	public DesktopRecord loadDesktopRecord() throws RemoteException {
		check();
		synchronized (server) {
			return server.state(user).desktop;
		}
	}

	public void saveDesktopRecord(DesktopRecord record) throws RemoteException {
		check();
		synchronized (server) {
			server.state(user).desktop = record;
		}
	}

	public Map<String, List<BinderShortcut>> getLibrary() throws RemoteException {
		check();
		return server.library;
	}

	public Transaction createTransaction(Object binderType, int shortcutId, String operation, DataSet keys)
			throws RemoteException {
		check();
		BinderShortcut sc = server.shortcut(shortcutId);
		Object key = keys == null ? null : keys.getContent();
		Transaction t = new Transaction((int) server.nextId(), server.random.nextLong(), server.random.nextLong(),
				new AbstractOperation(operation, server.middleEvents.get(Integer.valueOf(shortcutId))),
				sc.getBinderName(), key instanceof String ? (String) key : null, shortcutId);
		synchronized (server) {
			server.state(user).live.put(t, t);
		}
		return t;
	}

	public boolean checkTransaction(Transaction t) throws RemoteException {
		check();
		synchronized (server) {
			Server.UserState st = server.state(user);
			Transaction own = st.stale.remove(t);
			if (own != null) {
				st.live.put(own, own);
			}
			return st.live.containsKey(t);
		}
	}

	// The server's own copy of a live transaction: the client's copy only names it.
	private Transaction own(Transaction t, boolean end) throws RemoteException {
		synchronized (server) {
			Map<Transaction, Transaction> live = server.state(user).live;
			Transaction own = end ? live.remove(t) : live.get(t);
			if (own == null) {
				throw new RemoteException("Transaction " + t.getId() + " is not active.");
			}
			return own;
		}
	}

	private ServerEvent event(int id, Transaction own, String key) throws RemoteException {
		return new ServerEvent(id, server.document(own.getShortcutId(), key), server.shortcut(own.getShortcutId()));
	}

	public DataSet startTransaction(Transaction t, DataSet keys) throws RemoteException {
		check();
		Transaction own = own(t, false);
		Object key = keys.getContent();
		return server.document(own.getShortcutId(), key instanceof String ? (String) key : (String) own.getDocInfo());
	}

	public boolean[] checkAccessRightGCF(Transaction t, int[] opIds) throws RemoteException {
		check();
		own(t, false);
		String deny = property("deny");
		List<String> denied = deny == null ? Collections.<String>emptyList() : Arrays.asList(deny.split(","));
		boolean[] allowed = new boolean[opIds.length];
		for (int i = 0; i < opIds.length; i++) {
			allowed[i] = !denied.contains(String.valueOf(opIds[i]));
		}
		return allowed;
	}

	public ServerEvent applyMiddleEvent(Transaction t, ServerEvent e) throws RemoteException {
		check();
		Transaction own = own(t, false);
		if (!own.getOperation().isMiddleEvent(e.getID())) {
			throw new RemoteException("Event " + e.getID() + " is not a middle event of this operation.");
		}
		return event(e.getID(), own, (String) own.getDocInfo());
	}

	@SuppressWarnings("unchecked")
	public ServerEvent commitTransaction(Transaction t, DataSet data, String opName, Signatures signatures,
			Object uaWildcard) throws RemoteException {
		check();
		Transaction own = own(t, true);
		String key = (String) own.getDocInfo();
		synchronized (server) {
			Map<String, LinkedHashMap<String, Object>> docs = server.documents.get(Integer.valueOf(own.getShortcutId()));
			// A new document gets the first free number after the document count as its key.
			for (int n = docs.size() + 1; key == null; n++) {
				if (!docs.containsKey(String.valueOf(n))) {
					key = String.valueOf(n);
				}
			}
			docs.put(key, new LinkedHashMap<String, Object>((Map<String, Object>) data.getContent()));
		}
		return event(TransactionEvent.COMMIT, own, key);
	}

	public ServerEvent rollbackTransaction(Transaction t, DataSet data) throws RemoteException {
		check();
		Transaction own = own(t, true);
		return event(TransactionEvent.ROLLBACK, own, (String) own.getDocInfo());
	}

	public void cancelTransaction(Transaction t) throws RemoteException {
		check();
		own(t, true);
	}

	public Object find(Object binderType, int shortcutId, SearchCriteria criteria) throws RemoteException {
		check();
		server.shortcut(shortcutId);
		return server.select(Collections.singletonList(Integer.valueOf(shortcutId)), null, criteria.getText());
	}

	public Object performAttachedFinder(Object binderType, LinkedFieldKeyInfo keyInfo, SearchCriteria criteria)
			throws RemoteException {
		check();
		List<Integer> ids = new ArrayList<Integer>();
		for (BinderShortcut sc : server.shortcuts.values()) {
			if (sc.getBinderName().equals(keyInfo.getBinderName())) {
				ids.add(Integer.valueOf(sc.getShortcutId()));
			}
		}
		return server.select(ids, keyInfo.getField(), criteria.getText());
	}

	public void zapZombieTransactions() throws RemoteException {
		check();
		synchronized (server) {
			server.state(user).stale.clear();
		}
	}

	public void zapSingleResponse() throws RemoteException {
		check();
		synchronized (server) {
			server.state(user).held.clear();
		}
	}

	public List<InnerMail> getMail() throws RemoteException {
		check();
		synchronized (server) {
			return new ArrayList<InnerMail>(server.state(user).mail);
		}
	}

	public void sendMail(InnerMail mail) throws RemoteException {
		check();
		server.sendMail(mail);
	}

	public boolean checkPassword(char[] password) throws RemoteException {
		check();
		return new String(password).equals(property("password"));
	}

	public void logoff() throws RemoteException {
		check();
		ended = true;
		server.logoff(this);
	}
}
