package com.wo.voice.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Control connection to one client. getMediaChannel derives the audio path from it, using port
 * only where the transport needs one.
 */
public interface SignalChannel {
	/**
	 * Get channel
	 */
	public InputStream getInputStream() throws IOException;

	/**
	 * Get reverse channel (to client)
	 */
	public OutputStream getOutputStream() throws IOException;

	/**
	 * Close the channel
	 */
	public void close();

	/**
	 * Get the data transfer channel for this signalling channel
	 */
    public MediaChannel getMediaChannel(int port) throws IOException;
}
