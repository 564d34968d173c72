package com.wo.voice.lib.audio;

/**
 * This class wraps the underlying native resampling implementation.
 */
public class Resampler {
	
	static {
        System.loadLibrary("codec-s");
    }
	
	private int srcRate;
	private int destRate;
	private boolean mImmutable;
		
	public Resampler(int srcRate, int destRate) {
		this.srcRate = srcRate;
		this.destRate = destRate;
		// Equal rates bypass the native resampler: open and close do nothing, and process only
		// copies.
		mImmutable = (this.srcRate == this.destRate);
	}
	
	public void close() {
		if(!mImmutable)
			deinitResamplerNative();
	}
	
	public void open() {
		if(!mImmutable)
			initResamplerNative(srcRate, destRate);
	}
	
	/**
	 * @param samples - input buffer
	 * @param offset - offset in input buffer
	 * @param inLen - number of samples to process from the input buffer
	 * @param retSamples - output buffer
	 * @return TRUE on success, FALSE if the native resampler produced no output.
	 */
	public boolean process(short[] samples, int offset, int inLen, short[] retSamples) {
		if (mImmutable) {
			// Writes inLen samples starting at index 0, so retSamples must hold at least inLen.
			System.arraycopy(samples, offset, retSamples, 0, inLen);
			return true;
		} else {
			int outLen = resampleNative(samples, offset, inLen, retSamples); 
			// Only the sign of the native count is checked; how many samples were written is not
			// returned.
			if(outLen <= 0) {
				return false;
			} 
		}
		return true;
	}
	    
	private native void initResamplerNative(int fromRate, int toRate);
	private native void deinitResamplerNative();
	private native int resampleNative(short[] samples, int offset, int inLen, short[] retSamples);
	
}
