package com.wo.voice.lib.audio;

import com.wo.voice.audio.VoiceEncoder;

/**
 * Passes PCM through uncompressed.
 */
public class NullEncoder implements VoiceEncoder {

	/**
	 * 160 samples, which is 20 ms at 8000 Hz.
	 */
	public final int SAMPLES_PER_FRAME_8K = 8000 * 20 / 1000;
	
	@Override
	public boolean open() {
		return true;
	}

	@Override
	public void close() {
		
	}

	// writes the samples as little-endian 16-bit PCM starting at index offsetOut
	@Override
	public int encode(short[] lin, int offset, int len, byte[] encoded,
			int offsetOut) {
		int j = 0;
		// Writes 2 × len bytes, so encoded must hold offsetOut + 2 × len.
		for (int i = 0; i < 2 * len;) {
			encoded[offsetOut + i++] = (byte)(lin[j + offset] & 0xFF);
			encoded[offsetOut + i++] = (byte)(lin[j + offset] >> 8);
			j++;
		}
		return 2*len;
	}

}
