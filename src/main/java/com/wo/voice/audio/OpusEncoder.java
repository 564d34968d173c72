package com.wo.voice.audio;

public class OpusEncoder implements VoiceEncoder {
	private static final int MAX_INPUT_SAMPLES = 2560;

	static {
		System.loadLibrary("codec-o");
	}

	/**
	 * Initialize by specifying the sampling rate, the channels and the frame duration
	 * @param samplingRate supported rates are 8000, 12000, 16000, 24000, 48000 (Hz)
	 * @param numberOfChannels only 1 is supported so far
	 * @param frameDuration supported durations are 20ms, 40ms
	 */
	public OpusEncoder(int samplingRate, int numberOfChannels, int frameDuration) {
		this.samplingRate = samplingRate;
		channels = numberOfChannels;
		this.frameDuration = frameDuration;
	}

	/**
	 * Initializes the Opus encoder.
	 */
	@Override
	public boolean open() {
		// check sampling rates
		if (samplingRate != 8000 && samplingRate != 12000
				&& samplingRate != 16000 && samplingRate != 24000
				&& samplingRate != 48000) {
			return false;
		}
		// check channels
		if (channels != 1) {
			return false;
		}
		// durations
		if (frameDuration != 20 && frameDuration != 40) {
			return false;
		}
		// Only reached with a validated rate, a single channel and a 20 or 40 ms duration.
		return initNative(samplingRate, channels, frameDuration);
	}

	/**
	 * Terminates the Opus encoder.
	 */
	@Override
	public void close() {
		// Releases native state; open must be called again before encoding.
		deinitNative();
	}


	/**
	 * Performs encoding.
	 * @param in the PCM data to encode
	 */
	@Override
	public int encode(short[] in, int offsetIn, int lengthIn, byte[] out, int offsetOut) {
		// A frame longer than MAX_INPUT_SAMPLES returns 0 with nothing encoded.
		if (lengthIn > MAX_INPUT_SAMPLES)
			return 0;
		return encodeNative(in, offsetIn, lengthIn, out, offsetOut);
	}

	private native boolean initNative(int samplingRate, int channels, int frameDuration);
	private native void deinitNative();
	private native int encodeNative(short[] in, int offsetIn, int lengthIn, byte[] out, int offsetOut);

	private int samplingRate;
	private int channels;
	private int frameDuration;
}
