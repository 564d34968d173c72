/*
 * Listens for plain TCP clients on `port`, which must be set before `listen`. Kind 0 wraps each
 * accepted client as `Connection` kind 0 (stream media channel), and any other kind uses the TCP
 * constructor (kind 1, keep-alive, UDP media channel).
 */
package app.transport;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public final class TcpTransport implements Transport {

	public final int kind;
	public ServerSocket serverSocket;

	public int port;

	public TcpTransport(int kind) {
		this.kind = kind;
	}

	public void listen() throws IOException {
		switch (this.kind) {
			// A port of 0 lets ServerSocket bind any free port.
			case 0: this.serverSocket = new ServerSocket(this.port); return;
			default: this.serverSocket = new ServerSocket(this.port); return;
		}
	}

	public Connection accept() {
		try {
			switch (this.kind) {
				case 0: {
					Socket socket = this.serverSocket.accept();
					return new Connection(this, socket, 0);
				}
				default: {
					Socket socket = this.serverSocket.accept();
					// The two-argument constructor fixes kind 1 and enables keep-alive.
					return new Connection(this, socket);
				}
			}
		} catch (Throwable t) {
			// Rethrows checked I/O errors without declaring them
			throw sneakyThrow(t);
		}
	}

	public void close() {
		switch (this.kind) {
			// Close errors are ignored in both branches.
			case 0: try {
				this.serverSocket.close();
			} catch (IOException ignored) { } return;
			default: try {
				this.serverSocket.close();
			} catch (IOException ignored) { } return;
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
