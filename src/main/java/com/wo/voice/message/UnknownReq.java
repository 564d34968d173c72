/*
 * Represents a request with an unrecognised id: getID reports UNKNOWN_REQ while getActualReqID
 * keeps the raw id byte.
 */
package com.wo.voice.message;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class UnknownReq extends Request {
	private int reqID;
	private int length;
	
	public UnknownReq(int reqID) {
		this.reqID = reqID;
		this.length = 0;
	}
	
	@Override
	public int getID() {
		return UNKNOWN_REQ;
	}
	
	@Override
	public int getLength() {
		return length;
	}

	public int getActualReqID() {
		return reqID;
	}
	
	@Override
	public void read(InputStream is) throws IOException {
		DataInputStream dis = new DataInputStream(is);
		// A 4-byte big-endian length, then that many body bytes are skipped so the stream moves
		// past the body.
		this.length = dis.readInt();
		dis.skipBytes(this.length);
	}

}
