/*
 * Registers an RFCOMM Bluetooth service under a fixed name and UUID and turns each incoming client
 * into a kind 3 `Connection`. `listen` must succeed before `accept` or `close`, since both use the
 * server socket it stores.
 */
package app.transport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

public final class BluetoothTransport implements Transport {

	public final BluetoothAdapter adapter;
	public BluetoothServerSocket serverSocket;

	public BluetoothTransport(BluetoothAdapter adapter) {
		this.adapter = adapter;
	}

	@Override public void listen() throws BluetoothUnavailableException, IOException {
		// A null adapter and a disabled adapter both raise `BluetoothUnavailableException`.
		if (adapter != null && adapter.isEnabled()) {
			// Makes up to three registration attempts with a 10 ms pause after each failure; after
			// the third failure it raises IOException.
			for (int i = 0; i < 3; ++i) {
				try {
					this.serverSocket = adapter.listenUsingRfcommWithServiceRecord("WO Mic", UUID.fromString("40F1F754-0B2F-4FCE-8B63-7C94A806A121"));
					return;
				} catch (IOException e) {
					try {
						Thread.sleep(10L);
					} catch (InterruptedException ignored) { }
				}
			}
			throw new IOException("Failed to register Bluetooth service.");
		} else {
			throw new BluetoothUnavailableException();
		}
	}

	@Override public Connection accept() {
		try {
			BluetoothSocket socket = this.serverSocket.accept();
			// Kind 3 falls into the BluetoothSocket branches of every `Connection` switch.
			return new Connection(this, socket, 3);
		} catch (Throwable t) {
			// Rethrows checked I/O errors without declaring them
			throw sneakyThrow(t);
		}
	}

	@Override public void close() {
		try {
			this.serverSocket.close();
		} catch (IOException ignored) { }
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
