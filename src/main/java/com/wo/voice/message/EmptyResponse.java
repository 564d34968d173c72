/*
 * A response whose write emits nothing, not even a header.
 */
package com.wo.voice.message;

import java.io.IOException;
import java.io.OutputStream;

public class EmptyResponse extends Response {
	@Override
	public void write(OutputStream os) throws IOException {
		// write nothing
	}
}
