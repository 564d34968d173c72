/*
 * Wraps one accepted client socket and routes each operation through `kind`. Kinds 0 to 2 hold a
 * `java.net.Socket`, and any other kind holds a `BluetoothSocket`. `openSendChannel` chooses the
 * outgoing media path: it writes to the stream of the same socket for kind 0 and Bluetooth, and
 * opens a UDP socket to the TCP peer's address for kinds 1 and 2.
 */
package app.transport;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

public final class Connection {

	public final int kind;
	public final Closeable socket;

	public Connection(Transport transport, Closeable socket, int kind) {
		this.kind = kind;
		this.socket = socket;
	}

	/**
	 * Used for TCP clients and fixes kind 1; a failure to enable keep-alive is ignored.
	 */
	public Connection(TcpTransport transport, Socket socket) {
		this.kind = 1;
		this.socket = socket;
		try {
			socket.setKeepAlive(true);
		} catch (SocketException ignored) { }
	}

	public InputStream getInputStream() throws IOException {
		switch (this.kind) {
			case 0: return ((Socket) this.socket).getInputStream();
			case 1: return ((Socket) this.socket).getInputStream();
			case 2: return ((Socket) this.socket).getInputStream();
			default: return ((BluetoothSocket) this.socket).getInputStream();
		}
	}

	public OutputStream getOutputStream() throws IOException {
		switch (this.kind) {
			case 0: return ((Socket) this.socket).getOutputStream();
			case 1: return ((Socket) this.socket).getOutputStream();
			case 2: return ((Socket) this.socket).getOutputStream();
			default: return ((BluetoothSocket) this.socket).getOutputStream();
		}
	}

	/**
	 * `port` matters only for kinds 1 and 2, where it is the peer's UDP port.
	 */
	public SendChannel openSendChannel(int port) throws IOException {
		switch (this.kind) {
			case 0: {
				OutputStream out = ((Socket) this.socket).getOutputStream();
				// Kind 0 gets a raw-stream channel (StreamChannel kind 1), which needs no
				// DataOutputStream.
				StreamChannel channel = new StreamChannel(1);
				channel.stream = out;
				return channel;
			}
			case 1: {
				InetAddress server = ((Socket) this.socket).getInetAddress();
				DatagramChannel channel = new DatagramChannel(0);
				// Errors while creating or connecting the UDP socket are only logged, not thrown,
				// and the channel is still returned.
				try {
					channel.socket = new DatagramSocket();
					channel.socket.connect(server, port);
					Log.d("WifiMediaChannel", "Server: " + server + ", port: " + port);
				} catch (IOException e) {
					Log.e("WifiMediaChannel", e.toString());
				}
				return channel;
			}
			// Same as kind 1, but uses DatagramChannel kind 2 and skips the debug log.
			case 2: {
				InetAddress server = ((Socket) this.socket).getInetAddress();
				DatagramChannel channel = new DatagramChannel(1);
				try {
					channel.socket = new DatagramSocket();
					channel.socket.connect(server, port);
				} catch (IOException e) {
					Log.e("WifiMediaChannel", e.toString());
				}
				return channel;
			}
			default: {
				OutputStream out = ((BluetoothSocket) this.socket).getOutputStream();
				StreamChannel channel = new StreamChannel(0);
				// Bluetooth output is wrapped in a DataOutputStream because StreamChannel kind 0
				// casts its stream to that type.
				channel.stream = new DataOutputStream(out);
				return channel;
			}
		}
	}

	public void close() {
		// Close errors are swallowed, so this can be called during teardown without a try block.
		try {
			switch (this.kind) {
				case 0: ((Socket) this.socket).close(); return;
				case 1: ((Socket) this.socket).close(); return;
				case 2: ((Socket) this.socket).close(); return;
				default: ((BluetoothSocket) this.socket).close(); return;
			}
		} catch (IOException ignored) { }
	}

}
