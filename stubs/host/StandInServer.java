// Stands in for a game module's server (not part of the project): a loopback TCP server that accepts
// clients, reads the Protocols each one sends with Java object streams and hands them to handle();
// send() answers with Protocols. This base only logs what arrives; the module servers
// (host.TelvoTiaServer, host.EvnoTixServer, host.SolraVanServer) extend it and override handle.
package host;

import base.module.Channel;
import base.module.Protocol;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInServer {
	/** One connected client. */
	public class Connection {
		private final Socket socket;
		private final ObjectOutputStream out;

		Connection(Socket socket) throws IOException {
			this.socket = socket;
			out = new ObjectOutputStream(socket.getOutputStream());
			out.flush();
		}

		public synchronized void send(Protocol p) {
			try {
				out.writeObject(p);
				out.reset();
				out.flush();
			} catch (IOException e) {
				log("send failed: " + e);
			}
		}

		public void close() {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	/** Builds the messages the server sends: protocol.newProtocol(type). */
	protected final Protocol protocol = Protocol.getTranscoder("");
	/** The chat channel of the game room: post(type, text) reaches the client's MessageListener. */
	protected Channel channel;
	/** The launcher's settings (the module's config). */
	protected Hashtable<String, Object> config;
	private ServerSocket serverSocket;
	private final List<Connection> connections = new CopyOnWriteArrayList<Connection>();
	private final List<Protocol> received = new ArrayList<Protocol>();

	/** Listens on address:port (port 0 picks a free one) and accepts clients on a daemon thread. */
	public void start(String address, int port, Channel channel, Hashtable<String, Object> config) throws IOException {
		this.channel = channel;
		this.config = config;
		serverSocket = new ServerSocket(port, 50, InetAddress.getByName(address));
		daemon("accept", () -> {
			while (!serverSocket.isClosed()) {
				try {
					final Connection c = new Connection(serverSocket.accept());
					connections.add(c);
					daemon("client", () -> read(c));
				} catch (IOException e) {
					// closed
				}
			}
		});
		log("listening on " + address + ":" + getPort());
	}

	private void daemon(String name, Runnable task) {
		Thread t = new Thread(task, getClass().getSimpleName() + " " + name);
		t.setDaemon(true);
		t.start();
	}

	private void read(Connection c) {
		try {
			ObjectInputStream in = new ObjectInputStream(c.socket.getInputStream());
			connected(c);
			while (true) {
				Protocol p = (Protocol) in.readObject();
				synchronized (received) {
					received.add(p);
				}
				synchronized (this) {
					handle(p, c);
				}
			}
		} catch (IOException | ClassNotFoundException e) {
			// client gone
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		connections.remove(c);
		c.close();
		log("client left");
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** Called when a client has connected; nothing here. */
	protected void connected(Connection c) {
		log("client connected");
	}

	/** Called for each Protocol a client sends (one at a time); this base only logs it. */
	protected void handle(Protocol p, Connection c) {
		log("received " + p);
	}

	/** Sends p to every connected client. */
	public void send(Protocol p) {
		for (Connection c : connections) {
			c.send(p);
		}
	}

	/** Everything received so far, in order. */
	public List<Protocol> getReceived() {
		synchronized (received) {
			return new ArrayList<Protocol>(received);
		}
	}

	public void close() {
		try {
			serverSocket.close();
		} catch (IOException e) {
			// already closed
		}
		for (Connection c : connections) {
			c.close();
		}
	}

	protected void log(String text) {
		System.out.println("[" + getClass().getSimpleName() + "] " + text);
	}
}
