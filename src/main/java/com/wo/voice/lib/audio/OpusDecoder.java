/*
 * Thin Java front for a native decoder in library codec-o. open creates the native state, decode
 * returns the array the native call produces, and close frees that state.
 */
package com.wo.voice.lib.audio;

public class OpusDecoder {

	public final int SAMPLES_PER_FRAME_16K = 16000 * 20 / 1000;
	
  static {
  System.loadLibrary("codec-o");
  }
  
  private native boolean initNative();

  private native short[] decodeNative(byte[] encoded, int offset, int len);

  private native void deinitNative();

  public OpusDecoder() {
  }

  public void open() {
    initNative();
  }

  public void close() {
	deinitNative();
  }

  public short[] decode(byte[] encoded, int offset, int len) {
	return decodeNative(encoded, offset, len);
  }
}
