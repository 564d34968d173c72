/*
 * Server-side listener contract: listen binds or registers, accept blocks for one client
 * Connection, and close releases the listener.
 */
package app.transport;

import java.io.IOException;

public interface Transport {

	void listen() throws BluetoothUnavailableException, WifiDisabledException, IOException;

	Connection accept();

	void close();

}
