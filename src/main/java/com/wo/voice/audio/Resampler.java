/*
 * Rate converter used by the capture pump, which closes it after its last process call.
 */
package com.wo.voice.audio;

public interface Resampler {
	 void close();

	 int process(short[] in, int offsetIn, int lengthIn, short[] out, int offsetOut, int lengthOut);
}
