/*
 * Validates parameters in Java, then passes frames to a native encoder in library codec-o. open
 * returns false without any native call unless the rate is 8000, 12000, 16000, 24000 or 48000 Hz,
 * there is one channel, and frames are 20 or 40 ms. encode rejects frames over the sample cap,
 * then hands the rest to native code. A successful open must come before encode, and close frees
 * the native state.
 */
package com.wo.voice.lib.audio;

import com.wo.voice.audio.VoiceEncoder;

public class OpusEncoder implements VoiceEncoder {
	
	/**
	 * Counted in samples. A 40 ms mono frame at 48000 Hz is 1920 samples, under the cap.
	 */
	private static final int MAX_INPUT_SAMPLES = 2560;
	  private int samplingRate;
	  private int channels;
	  private int frameDuration; 
	  
	  static {
		System.loadLibrary("codec-o");
	  }
	  
	  private native boolean initNative(int samplingRate,
			  							int nchannel,
			  							int frameDuration);               
	  private native int encodeNative(short[] pcm, 
			  						  int offset, 
			  						  int len, 
			  						  byte[] encoded, 
			  						  int offsetOut);
	  private native void deinitNative();

	  public OpusEncoder(int samplingRate, int channels, int frameDuration) {
	    this.samplingRate = samplingRate;
	    this.channels = channels;
	    this.frameDuration = frameDuration; 
	  }

	  public boolean open() {
	    switch (samplingRate) {
	      case 8000: case 12000: case 16000: case 24000: case 48000:
	        break; 
	      default:
	        return false;
	    }
	    
	    switch (channels) {
	      case 1:
	        break;
	      default:
	        return false;
	    }

	    switch (frameDuration) {
	      case 20: case 40:
	        break;
	      default:
	        return false;
	    }

	    // Reached only when all three checks pass; the native result becomes open's result.
	    return initNative(samplingRate, channels, frameDuration);
	  }

	  public void close() {
		deinitNative();
	  }

	  public int encode(short[] lin, int offset, int len,
						byte[] encoded, int offsetOut) {
		// If the frame is longer than 2560 samples, nothing is encoded and 0 is returned.
		if (len > MAX_INPUT_SAMPLES) {
			return 0;
		}

		return encodeNative(lin, offset, len, encoded, offsetOut);
	  }

}
