// Stand-in for the framework's transport handler: receives a message pushed over the signalling channel.
package so.rmi.transport;

public interface Handler {

	void handle(Object message);
}
