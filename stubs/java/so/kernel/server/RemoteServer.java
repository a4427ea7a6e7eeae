// Stand-in for the document server's bound object: client properties and login.
package so.kernel.server;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Properties;

public interface RemoteServer extends Remote {

	Properties loadClientProperties() throws RemoteException;

	/** Answers null for an unknown user or a wrong password. */
	RemoteSession login(String user, char[] password, RemoteClient client) throws RemoteException;
}
