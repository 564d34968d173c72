package com.wo.voice.message.legacy;

import com.wo.voice.message.Request;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Legacy poll request with an empty body. Any announced body bytes are skipped unread.
 */
public class PollReq extends Request {

	@Override
	public void read(InputStream stream) throws IOException {
		DataInputStream dis = new DataInputStream(stream);

		int length = dis.readInt();
		dis.skipBytes(length);	// length = 0
	}

	@Override
	public int getID() {
		return POLL_REQ;
	}

	@Override
	public int getLength() {
		return 0;
	}
}
