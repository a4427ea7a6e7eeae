// Stand-in for the framework's client transport: RMI socket factory plus the server's signalling channel.
package so.rmi.transport.client;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.rmi.transport.Handler;
import so.rmi.transport.RejectHandler;
import so.util.DebugOutput;

public class ClientTransportLayer extends RMISocketFactory {

	private static RejectHandler rejectHandler;
	private final Map<Object, Handler> handlers = new HashMap<Object, Handler>();
	private volatile boolean supportRMI;

	public static void setRejectHandler(RejectHandler handler) {
		rejectHandler = handler;
	}

	public void setSupportRMIFactory() {
		supportRMI = true;
	}

	public void addWildCard(Object wildCard, Handler handler) {
		synchronized (handlers) {
			handlers.put(wildCard, handler);
		}
	}

	public Socket createSocket(String host, int port) throws IOException {
		if (!supportRMI) {
			return RMISocketFactory.getDefaultSocketFactory().createSocket(host, port);
		}
		Socket s = new Socket(host, port);
		s.setKeepAlive(true);
		return s;
	}

	public ServerSocket createServerSocket(int port) throws IOException {
		if (!supportRMI) {
			return RMISocketFactory.getDefaultSocketFactory().createServerSocket(port);
		}
		return new ServerSocket(port);
	}

	// 'S' asks the server for a signalling channel; it answers 0 (accepted) or 1 and a reason.
	public void establishSignallingChannel(String host, int port) throws IOException {
		final Socket s = new Socket(host, port);
		OutputStream out = s.getOutputStream();
		out.write('S');
		out.flush();
		DataInputStream in = new DataInputStream(s.getInputStream());
		if (in.readByte() != 0) {
			String reason = in.readUTF();
			s.close();
			rejectHandler.reject(reason);
			return;
		}
		Thread reader = new Thread("Signalling channel reader") {
			public void run() {
				try {
					ObjectInputStream ois = new ObjectInputStream(s.getInputStream());
					while (true) {
						Object wildCard = ois.readObject();
						Object message = ois.readObject();
						Handler h;
						synchronized (handlers) {
							h = handlers.get(wildCard);
						}
						if (h != null) {
							h.handle(message);
						} else {
							DebugOutput.print("No handler for wildcard " + wildCard);
						}
					}
				} catch (EOFException eof) {
					DebugOutput.print("Signalling channel closed");
				} catch (Exception ex) {
					Logger.getLogger(ClientTransportLayer.class.getName()).log(Level.SEVERE, null, ex);
				}
				// The channel is over (each connect opens a new one): its socket is freed.
				try {
					s.close();
				} catch (IOException ex) {
					Logger.getLogger(ClientTransportLayer.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
	}
}
