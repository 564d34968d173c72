/*
 * Holds one frame of 16-bit PCM with a sequence number and millisecond timestamp. The constructor
 * copies the samples, so the caller can reuse its buffer. adjustVolume rescales the copy in place
 * by bit shifts, clamping to the 16-bit range when amplifying.
 */
package com.wo.voice.lib.audio;

public class AudioPacket {

	private short[] mSamples = null;
	private int mSequence;
	private int mTimeStamp;

	public AudioPacket(int seq, int timeStamp, short[] samples) {
		this(seq, timeStamp, samples, 0, samples.length);
	}

	public AudioPacket(int seq, int timeStamp, short[] samples, int offset,
			int count) {
		mSequence = seq;
		mTimeStamp = timeStamp;
		mSamples = new short[count];
		System.arraycopy(samples, offset, mSamples, 0, count);
	}

	public static AudioPacket genSilencePacket(int sampleRate, int durationInMs) {
		// At 16000 Hz and 20 ms this gives 320 zero samples; sequence and timestamp are both 0.
		int nsamp = sampleRate * durationInMs / 1000;
		// A new array is already all zeros.
		short[] pcm = new short[nsamp];

		return new AudioPacket(0, 0, pcm);
	}
	
	private short shiftLeft(short sample, int shift) {

		// Shifted in int so overflow can be clamped: 20000 << 1 = 40000 becomes 32767, and -20000
		// << 1 becomes -32768.
		int data = sample << shift;
		
		// boundary process
		if (data > Short.MAX_VALUE) {
			data = Short.MAX_VALUE;
		}

		if (data < Short.MIN_VALUE) {
			data = Short.MIN_VALUE;
		}

		return (short)data;
	}
	
	/**
	 * 5 and unlisted levels leave samples unchanged. 4 to 1 divide by 2, 4, 8 and 16, and 0 mutes.
	 * 6 to 9 multiply by 2, 4, 8 and 16 with clamping. Right shifts round negatives down, so -1 >>
	 * 1 stays -1.
	 */
	public void adjustVolume(int shift) {

		switch (shift) {
		case 4:
			for (int i = 0; i < mSamples.length; ++i) {
				mSamples[i] >>= 1;
			}
			break;
		case 3:
			for (int i = 0; i < mSamples.length; ++i) {
				mSamples[i] >>= 2;
			}
			break;
		case 2:
			for (int i = 0; i < mSamples.length; ++i) {
				mSamples[i] >>= 3;
			}
			break;
		case 1:
			for (int i = 0; i < mSamples.length; ++i) {
				mSamples[i] >>= 4;
			}
			break;
		case 0:
			for (int i = 0; i < mSamples.length; ++i) {
				mSamples[i] = 0;
			}
			break;
		case 6:
			for (int i = 0; i < mSamples.length; ++i) {
				mSamples[i] = shiftLeft(mSamples[i], 1);
			}
			break;
		case 7:
			for (int i = 0; i < mSamples.length; ++i) {
				mSamples[i] = shiftLeft(mSamples[i], 2);
			}
			break;
		case 8:
			for (int i = 0; i < mSamples.length; ++i) {
				mSamples[i] = shiftLeft(mSamples[i], 3);
			}
			break;
		case 9:
			for (int i = 0; i < mSamples.length; ++i) {
				mSamples[i] = shiftLeft(mSamples[i], 4);
			}
			break;
		default:
			break;
		}
	}
	
	public short[] getSamples() {
		return mSamples;
	}

	public int getSequence() {
		return mSequence;
	}

	public int getTimeStamp() {
		return mTimeStamp;
	}

}
