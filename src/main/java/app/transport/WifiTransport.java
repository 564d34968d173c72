/*
 * Accepts TCP clients only while Wi-Fi is on and wraps each one as `Connection` kind 2, which
 * later opens a UDP media channel. `wifiManager` and `port` must be assigned before `listen`.
 */
package app.transport;

import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public final class WifiTransport implements Transport {

	public WifiManager wifiManager;
	public ServerSocket serverSocket;

	public int port;

	public void listen() throws WifiDisabledException, IOException {
		// The check runs before binding, so no server socket is opened while Wi-Fi is off.
		if (!this.wifiManager.isWifiEnabled()) {
			throw new WifiDisabledException();
		}

		this.serverSocket = new ServerSocket(this.port);
	}

	public Connection accept() {
		try {
			Socket socket = this.serverSocket.accept();
			return new Connection(this, socket, 2);
		} catch (Throwable t) {
			// Rethrows checked I/O errors without declaring them
			throw sneakyThrow(t);
		}
	}

	public void close() {
		try {
			// IOExceptions from closing are swallowed.
			this.serverSocket.close();
		} catch (IOException ignored) { }
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
