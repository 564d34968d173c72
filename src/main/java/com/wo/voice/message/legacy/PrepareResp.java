/*
 * Writes the legacy prepare reply: a header declaring a 4-byte body, then major version, minor
 * version, codec and band. Each is sent as the low 8 bits of its int, and the output is flushed at
 * the end.
 */
package com.wo.voice.message.legacy;

import com.wo.voice.message.Response;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PrepareResp extends Response {
	private int mVerMajor;
	private int mVerMinor;
	private int mCodec;
	private int mBand;

	public PrepareResp(int verMajor, int verMinor, int codec, int band) {
		mVerMajor = verMajor;
		mVerMinor = verMinor;
		mCodec = codec;
		mBand = band;
	}

	@Override
	public void write(OutputStream stream) throws IOException {
		DataOutputStream dos = new DataOutputStream(stream);

		// put header & write it out
		writeHeader(dos, PREPARE_RESP, 4);
		dos.write(mVerMajor);
		dos.write(mVerMinor);
		dos.write(mCodec);
		dos.write(mBand);
		dos.flush();
	}
}
