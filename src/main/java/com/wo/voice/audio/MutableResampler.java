/*
 * Converts between two different sampling rates using native code from the codec-s library. The
 * native state is created in the constructor, which throws if that fails, and is released by
 * close.
 */
package com.wo.voice.audio;

class MutableResampler implements Resampler {
	/**
	 * Initialize by specifying the source/dest rate.
	 * @param srcRate source sampling rate
	 * @param destRate dest sampling rate
	 */
    public MutableResampler(int srcRate, int destRate) {
    	this.srcRate = srcRate;
    	this.destRate = destRate;
    	if (!initResamplerNative(srcRate, destRate)) {
    		throw new IllegalStateException("Failed to initialize re-sampler");
    	}
    }
    
    @Override
    public void close() {
    	deinitResamplerNative();
    }

    @Override
    public int process(short[] in, int offsetIn, int lengthIn, short[] out, int offsetOut, int lengthOut) {
    	// Returns 0 when the output cannot hold lengthIn scaled by destRate/srcRate. For example,
    	// 882 samples going from 44100 to 16000 need 320 slots, and 44100*320 equals 16000*882
    	// (14112000), so the call proceeds.
    	if (srcRate * lengthOut < destRate * lengthIn) // output buffer too small
    		return 0;
    	return resampleNative(in, offsetIn, lengthIn, out, offsetOut, lengthOut);
    }
    
    private native boolean initResamplerNative(int srcRate, int destRate);
    private native void deinitResamplerNative();
    private native int resampleNative(short[] in, int offsetIn, int lengthIn, short[] out, int offsetOut, int lengthOut);

    static {
        System.loadLibrary("codec-s");
    }
    
    private int srcRate;
	private int destRate;
}
