package com.wo.voice.audio;

/**
 * Used when source and destination rates are equal: the samples are copied unchanged.
 */
class ImmutableResampler implements Resampler {
	@Override
	public void close() {
		// nothing to release
	}

	@Override
	public int process(short[] in, int offsetIn, int lengthIn, short[] out, int offsetOut, int lengthOut) {
		System.arraycopy(in, offsetIn, out, offsetOut, lengthIn);
		return lengthIn;
	}
}
