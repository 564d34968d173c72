package com.wo.voice.transport;

import java.io.IOException;
import java.io.OutputStream;

public abstract class MediaChannel {
	/**
	 * Write a packet out on this channel
	 */
	public abstract void writePacket(byte[] buf, int offset, int count) throws IOException;

	/**
	 * Close the channel
	 */
	public void close() {
	}

	/**
	 * Writes buf[offs, offs+count) in slices of at most 40000 bytes, and writes nothing for count
	 * 0. For example, count 100000 goes out as 40000, 40000, 20000.
	 */
	protected void writeArray(OutputStream out, byte[] buf, int offs, int count) throws IOException {
		// Write the array out in chunks of at most 40000 bytes.
		int rem = count;
		while (rem > 0) {
			int send = Math.min(rem, 40000);
			out.write(buf, count - rem + offs, send);
			rem -= send;
		}
	}
}
