/*
 * An error reply: a header with result 0 and the payload size, then one error-number byte and the
 * text's bytes.
 */
package com.wo.voice.message;

import java.io.IOException;
import java.io.OutputStream;

public class ErrorResp extends Response {
	public static final int ERROR_UNKNOWN = 1;
	
	private int 	mErrorNo;
	private String 	mText;
	
	public ErrorResp(int errorNo, String text) {
		this.mErrorNo = errorNo;
		this.mText = text;
	}
	
	@Override
	public void write(OutputStream os) throws IOException {
		writeHeader(os, 0, 1 + (mText!=null ? mText.getBytes().length : 0));
		// Only the low 8 bits of mErrorNo are sent.
		os.write(mErrorNo);
		if(mText != null) {
			os.write(mText.getBytes());
		}
	}
}
