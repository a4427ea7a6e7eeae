// Stand-in for the framework's listener for the connection's life cycle.
package so.kernel.core.events.special;

import so.kernel.core.ConnectionToServer;

public interface ConnectionToServerListener {

	void connect(ConnectionToServer conn);

	void disconnect(ConnectionToServer conn);

	void login(ConnectionToServer conn);

	void logoff(ConnectionToServer conn);
}
