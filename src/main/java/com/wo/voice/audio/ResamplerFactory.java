/*
 * Equal rates get ImmutableResampler; different rates get the native MutableResampler, whose
 * constructor throws if native setup fails.
 */
package com.wo.voice.audio;

public class ResamplerFactory {

	public static Resampler makeResampler(int srcRate, int destRate) {
		if (srcRate == destRate) {
			return new ImmutableResampler();
		} else {
			return new MutableResampler(srcRate, destRate);
		}
	}
}
