/*
 * Encoder lifecycle: open, which reports failure as false, then encode sample blocks into a byte
 * array, then close.
 */
package com.wo.voice.audio;

public interface VoiceEncoder {

	boolean open();

	void close();
	
	int encode(short[] in, int offsetIn, int lengthIn, byte[] out, int offsetOut);
}
