package com.wo.voice.transport;

import java.io.IOException;

/**
 * Listener lifecycle: open once, then call waitForConnection for each client, and close to stop
 * accepting.
 */
public interface Transport {
	/**
	 * Setup & open this listener, ready for connections.
	 */
	void open() throws IOException, BluetoothOffException, WifiOffException;
	
	/**
	 * Block and wait for a connection to be made
	 */
	public SignalChannel waitForConnection() throws IOException;
	
	/**
	 * Close this listener, and no longer accept connections
	 */
	public void close();
}
