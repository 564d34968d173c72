/*
 * Parses the legacy prepare request. After the 4-byte body length come a major version byte and a
 * minor version byte, and any further body bytes are skipped so the stream stays aligned for the
 * next message.
 */
package com.wo.voice.message.legacy;

import com.wo.voice.message.Request;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PrepareReq extends Request {
	private int major;
	private int minor;

	@Override
	public void read(InputStream stream) throws IOException {
		DataInputStream dis = new DataInputStream(stream);

		int length = dis.readInt();
		// A body shorter than 2 bytes cannot hold both version bytes.
		if (length < 2) {
			throw new IOException("Invalid request - too short.");
		}
		
		major = dis.readByte();
		minor = dis.readByte();
		
		dis.skipBytes(length - 2);
	}
	
	public int getVerMajor() {
		return major;
	}
	
	public int getVerMinor() {
		return minor;
	}

	@Override
	public int getID() {
		return PREPARE_REQ;
	}

	@Override
	public int getLength() {
		return 2;
	}
}
