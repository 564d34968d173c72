/*
 * Encoder that writes PCM through without compression; open always succeeds and close does
 * nothing.
 */
package com.wo.voice.audio;

public class NullEncoder implements VoiceEncoder {
	public final int SAMPLES_PER_FRAME_8K = 160;
	
	@Override
	public boolean open() {
		return true;
	}

	@Override
	public void close() {
		// nothing to do
	}

	/**
	 * Writes the samples as big-endian 16-bit PCM.
	 */
	@Override
	public int encode(short[] in, int offsetIn, int lengthIn, byte[] out, int offsetOut) {
		int n = 0;
		for (int i = 0; i < lengthIn; i++) {
			// High byte first, then low byte, so out needs 2*lengthIn bytes starting at offsetOut.
			out[n++ + offsetOut] = (byte) (in[i + offsetIn] >> 8);
			out[n++ + offsetOut] = (byte) (in[i + offsetIn] & 255);
		}
		return lengthIn * 2;
	}
}
