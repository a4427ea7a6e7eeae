// Stand-in for the document server's callback interface, exported by the client at login.
package so.kernel.server;

import java.rmi.Remote;
import java.rmi.RemoteException;

import so.kernel.core.events.BrokerEvent;
import so.kernel.core.events.NotifyEvent;

public interface RemoteClient extends Remote {

	void notify(NotifyEvent event) throws RemoteException;

	void callback(BrokerEvent event) throws RemoteException;
}
