/*
 * Base of every reply: subclasses write themselves, some behind a header from writeHeader, and may
 * send large bodies through writeArray. Result codes come in two sets: V2 results with 0 for
 * success, and RESULT_OK 1 / RESULT_FAIL 0.
 */
package com.wo.voice.message;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class Response extends Message {
	public static final int ERR_RESP = 0;
	public static final int PREPARE_RESP = 1;
	public static final int START_RESP = 2;
	public static final int STOP_RESP = 3;
	public static final int POLL_RESP = 10;
	
	public static final int V2_CHECK_VERSION_RESP = 101;
	public static final int V2_SET_CODEC_RESP = 102;
	public static final int V2_START_RESP = 103;
	public static final int V2_STOP_RESP = 104;
	public static final int V2_POLL_RESP = 105;
	
	public static final int V2_RESULT_SUCCESS = 0;
	public static final int V2_RESULT_PROTOCOL_NOT_SUPPORTED = 10;
	public static final int V2_RESULT_CODEC_NOT_SUPPORTED = 12;
	public static final int V2_RESULT_RATE_NOT_SUPPORTED = 13;
	public static final int V2_RESULT_FAIL_TO_START = 14;
	
	public static final int RESULT_OK = 1;
	public static final int RESULT_FAIL = 0;
	
	public abstract void write(OutputStream out) throws IOException;
	
	protected void writeHeader(OutputStream os, int result, int dataLength) throws IOException {
		DataOutputStream dos = new DataOutputStream(os);
		// Five bytes: the result as one byte (low 8 bits), then the length as a 4-byte big-endian
		// int.
		dos.write(result);
		dos.writeInt(dataLength);
	}

	// writes the data in chunks of at most 10000 bytes
	protected void writeArray(OutputStream os, byte[] data, int offset, int length) throws IOException {
		int remaining = length;
		while(remaining > 0) {
			int n = Math.min(remaining, 10000);
			// Start is offset plus bytes already sent: for length 25000, chunks of 10000, 10000
			// and 5000 go at offset, offset+10000 and offset+20000; length 0 writes nothing.
			os.write(data, offset + length - remaining, n);
			remaining -= n;
		}
	}
}
