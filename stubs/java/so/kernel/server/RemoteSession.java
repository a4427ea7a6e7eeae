// Stand-in for the document server's session interface: one session per login.
package so.kernel.server;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.Set;

import so.kernel.core.BinderShortcut;
import so.kernel.core.CommonFormatDictionary;
import so.kernel.core.DataSet;
import so.kernel.core.DesktopInfo;
import so.kernel.core.DesktopRecord;
import so.kernel.core.LinkedFieldKeyInfo;
import so.kernel.core.ReferenceObject;
import so.kernel.core.Transaction;
import so.kernel.core.events.ServerEvent;
import so.kernel.core.mail.InnerMail;
import so.kernel.core.notary.Signatures;
import so.kernel.core.search.SearchCriteria;

public interface RemoteSession extends Remote {

	String getUserName() throws RemoteException;

	Integer getUserId() throws RemoteException;

	byte[] getUserPhoto() throws RemoteException;

	String[] supportedLng() throws RemoteException;

	DesktopInfo getDesktopInfo() throws RemoteException;

	/** Answers null when hash is the hash of the server's dictionary bytes. */
	CommonFormatDictionary loadFormatDictionary(byte[] hash) throws RemoteException;

	ReferenceObject[] getAvailableReferenceTables() throws RemoteException;

	Map<String, Object> getLicenseInfo() throws RemoteException;

	Map<String, String> getModuleVersions() throws RemoteException;

	Set<X509Certificate> getTrustedKeyStore() throws RemoteException;

	DesktopRecord loadDesktopRecord() throws RemoteException;

	void saveDesktopRecord(DesktopRecord record) throws RemoteException;

	Map<String, List<BinderShortcut>> getLibrary() throws RemoteException;

	Transaction createTransaction(Object binderType, int shortcutId, String operation, DataSet keys)
			throws RemoteException;

	boolean checkTransaction(Transaction transaction) throws RemoteException;

	DataSet startTransaction(Transaction transaction, DataSet keys) throws RemoteException;

	boolean[] checkAccessRightGCF(Transaction transaction, int[] opIds) throws RemoteException;

	ServerEvent applyMiddleEvent(Transaction transaction, ServerEvent event) throws RemoteException;

	ServerEvent commitTransaction(Transaction transaction, DataSet data, String opName, Signatures signatures,
			Object uaWildcard) throws RemoteException;

	ServerEvent rollbackTransaction(Transaction transaction, DataSet data) throws RemoteException;

	void cancelTransaction(Transaction transaction) throws RemoteException;

	Object find(Object binderType, int shortcutId, SearchCriteria criteria) throws RemoteException;

	Object performAttachedFinder(Object binderType, LinkedFieldKeyInfo keyInfo, SearchCriteria criteria)
			throws RemoteException;

	void zapZombieTransactions() throws RemoteException;

	void zapSingleResponse() throws RemoteException;

	List<InnerMail> getMail() throws RemoteException;

	void sendMail(InnerMail mail) throws RemoteException;

	boolean checkPassword(char[] password) throws RemoteException;

	void logoff() throws RemoteException;
}
