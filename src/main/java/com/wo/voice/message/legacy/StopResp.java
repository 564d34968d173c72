/*
 * Writes the legacy stop reply: a header declaring a 1-byte body, then the status as its low 8
 * bits, flushed at once.
 */
package com.wo.voice.message.legacy;

import com.wo.voice.message.Response;

import java.io.IOException;
import java.io.OutputStream;

public class StopResp extends Response {
	private int mStatus;

	public StopResp(int status) {
		mStatus = status;
	}
	
	@Override
	public void write(OutputStream stream) throws IOException {
		// put header & write it out
		writeHeader(stream, STOP_RESP, 1);
		stream.write(mStatus);
		stream.flush();
	}
}
