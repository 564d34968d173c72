/*
 * Sends each buffer as a single UDP datagram through a socket that `Connection.openSendChannel`
 * creates and connects; both kinds behave the same.
 */
package app.transport;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public final class DatagramChannel extends SendChannel {

	/**
	 * Assigned after construction and already connected, so packets need no destination address.
	 */
	public DatagramSocket socket;

	public final int kind;

	public DatagramChannel(int kind) {
		this.kind = kind;
	}

	@Override public void send(int length, byte[] buffer) throws IOException {
		switch (this.kind) {
			case 0: {
				// Sends only `buffer[0..length)`; the bytes after `length` are ignored.
				DatagramPacket packet = new DatagramPacket(buffer, 0, length);
				this.socket.send(packet);
				return;
			}
			default: {
				DatagramPacket packet = new DatagramPacket(buffer, 0, length);
				this.socket.send(packet);
				return;
			}
		}
	}

	@Override public void close() {
		switch (this.kind) {
			case 0: this.socket.close(); return;
			default: this.socket.close(); return;
		}
	}

}
