/*
 * Output sink for media bytes; `close` does nothing by default, so subclasses override it only
 * when they hold a resource.
 */
package app.transport;

import java.io.IOException;

public abstract class SendChannel {

	public abstract void send(int length, byte[] buffer) throws IOException;

	public void close() { }

}
