// Stands in for the host platform's game connection: sends and receives Protocols over a TCP socket
// (Java object streams) to the first of its ports that answers on host; calls the owner's onConnected
// once connected, hands each received Protocol to the owner's handleProtocol on the Swing event
// thread, and calls onDisconnected when the connection ends.
package unnamed;

import base.module.Protocol;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

import javax.swing.SwingUtilities;

public class ProtocolSender {
	private final Protocol transcoder;
	private final String host;
	private final int[] ports;
	private final ServerListener owner;
	/** The last flag of the five-argument constructor; its meaning is not visible from the callers. */
	private final boolean flag;
	private Socket socket;
	private ObjectOutputStream out;
	private volatile boolean connected;
	private volatile long state;

	public ProtocolSender(Protocol transcoder, String host, int[] ports, ServerListener owner, boolean flag) {
		this.transcoder = transcoder;
		this.host = host;
		this.ports = ports;
		this.owner = owner;
		this.flag = flag;
	}

	public ProtocolSender(Protocol transcoder, String host, int[] ports, ServerListener owner) {
		this(transcoder, host, ports, owner, false);
	}

	/** Tries the ports in order; a connection that cannot be made is logged and left closed. */
	public void connect() {
		for (int port : ports) {
			try {
				Socket s = new Socket(host, port);
				synchronized (this) {
					socket = s;
					out = new ObjectOutputStream(s.getOutputStream());
					out.flush();
					connected = true;
				}
				break;
			} catch (IOException e) {
				System.err.println("ProtocolSender: no connection to " + host + ":" + port + " (" + e + ")");
			}
		}
		if (!connected) {
			return;
		}
		final Socket s = socket;
		Thread reader = new Thread(() -> read(s), "ProtocolSender " + host);
		reader.setDaemon(true);
		reader.start();
		owner.onConnected();
	}

	private void read(Socket s) {
		try {
			ObjectInputStream in = new ObjectInputStream(s.getInputStream());
			while (true) {
				final Protocol p = (Protocol) in.readObject();
				SwingUtilities.invokeLater(() -> owner.handleProtocol(p));
			}
		} catch (EOFException e) {
			// the server closed the connection
		} catch (IOException | ClassNotFoundException e) {
			if (connected) {
				System.err.println("ProtocolSender: connection lost (" + e + ")");
			}
		}
		connected = false;
		SwingUtilities.invokeLater(owner::onDisconnected);
	}

	public boolean isConnected() {
		return connected;
	}

	/** A message sent while not connected is logged and dropped. */
	public synchronized void send(Protocol p) {
		if (!connected) {
			System.err.println("ProtocolSender: not connected, dropped " + p);
			return;
		}
		try {
			out.writeObject(p);
			out.reset();
			out.flush();
		} catch (IOException e) {
			System.err.println("ProtocolSender: send failed (" + e + ")");
		}
	}

	public void setState(long state) {
		this.state = state;
	}

	public synchronized void close() {
		connected = false;
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			// already closed
		}
	}
}
