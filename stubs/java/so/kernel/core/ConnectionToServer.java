// Stand-in for the framework's view of the client's connection to the server.
package so.kernel.core;

public interface ConnectionToServer {

	boolean isConnected();

	boolean isLogin();

	String getUserName();

	Integer getUserId();
}
