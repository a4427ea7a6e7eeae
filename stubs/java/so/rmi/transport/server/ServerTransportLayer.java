// Stand-in for the framework's server transport layer: RMI and the signalling channels share one port.
package so.rmi.transport.server;

import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.PushbackInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMIServerSocketFactory;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerTransportLayer implements RMIServerSocketFactory {

	private final int maxUser;
	private final Map<ObjectOutputStream, Socket> channels = new LinkedHashMap<ObjectOutputStream, Socket>();
	// The listening sockets and RMI's connections: a stopped server must refuse at once (RMI closes late).
	private final Set<Closeable> sockets = Collections.newSetFromMap(new WeakHashMap<Closeable, Boolean>());
	private boolean stopped;

	public ServerTransportLayer(int maxUser) {
		this.maxUser = maxUser;
	}

	public ServerSocket createServerSocket(int port) throws IOException {
		ServerSocket ss = new ServerSocket(port) {
			@Override
			public Socket accept() throws IOException {
				while (true) {
					PeekSocket s = new PeekSocket();
					implAccept(s);
					try {
						// A silent connection must not hold up the accept loop for long.
						s.setSoTimeout(10000);
						PushbackInputStream in = (PushbackInputStream) s.getInputStream();
						int first = in.read();
						s.setSoTimeout(0);
						if (first == 'S') {
							open(s);
						} else if (first >= 0) {
							in.unread(first);
							keep(s);
							return s;
						} else {
							s.close();
						}
					} catch (IOException ex) {
						Logger.getLogger(ServerTransportLayer.class.getName()).log(Level.SEVERE, null, ex);
						s.close();
					}
				}
			}
		};
		keep(ss);
		return ss;
	}

	// One accepted while the server stops is closed too.
	private void keep(Closeable c) throws IOException {
		synchronized (sockets) {
			if (stopped) {
				c.close();
			}
			sockets.add(c);
		}
	}

	private void open(final Socket s) throws IOException {
		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		final ObjectOutputStream oos;
		synchronized (channels) {
			if (channels.size() >= maxUser) {
				out.writeByte(1);
				out.writeUTF("The maximum number of users (" + maxUser + ") has been reached.");
				out.flush();
				s.close();
				return;
			}
			out.writeByte(0);
			oos = new ObjectOutputStream(out);
			oos.flush();
			channels.put(oos, s);
		}
		// The client never writes on its channel: the read ends when it goes away, which frees the place.
		Thread reader = new Thread("Signalling channel " + s.getRemoteSocketAddress()) {
			public void run() {
				try {
					while (s.getInputStream().read() >= 0) {
					}
				} catch (IOException ex) {
					// closed
				}
				synchronized (channels) {
					channels.remove(oos);
				}
				close(s);
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	/** Writes the pair to every open channel, dropping dead ones; answers how many got it. */
	public int send(Object wildcard, Object message) {
		int sent = 0;
		synchronized (channels) {
			Iterator<Map.Entry<ObjectOutputStream, Socket>> it = channels.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<ObjectOutputStream, Socket> e = it.next();
				try {
					e.getKey().writeObject(wildcard);
					e.getKey().writeObject(message);
					e.getKey().reset();
					e.getKey().flush();
					sent++;
				} catch (IOException ex) {
					Logger.getLogger(ServerTransportLayer.class.getName()).log(Level.SEVERE, null, ex);
					close(e.getValue());
					it.remove();
				}
			}
		}
		return sent;
	}

	/** Closes every open channel, listening socket and RMI connection (the server stops). */
	public void close() {
		synchronized (channels) {
			for (Socket s : channels.values()) {
				close(s);
			}
			channels.clear();
		}
		synchronized (sockets) {
			stopped = true;
			for (Closeable c : sockets) {
				close(c);
			}
			sockets.clear();
		}
	}

	private static void close(Closeable s) {
		try {
			s.close();
		} catch (IOException ex) {
			Logger.getLogger(ServerTransportLayer.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	// Lets the first byte be read and pushed back before RMI reads the connection.
	private static class PeekSocket extends Socket {
		private PushbackInputStream in;

		@Override
		public synchronized InputStream getInputStream() throws IOException {
			if (in == null) {
				in = new PushbackInputStream(super.getInputStream());
			}
			return in;
		}
	}
}
