// Stand-in for the framework's reject handler: told when the server refuses the signalling channel.
package so.rmi.transport;

public interface RejectHandler {

	void reject(String reason);
}
