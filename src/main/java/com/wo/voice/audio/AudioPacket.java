/*
 * Holds one block of 16-bit samples together with a sequence number and a timestamp. The samples
 * are copied when the packet is built, so the caller may reuse its buffer. The samples can then be
 * overwritten in place with a constant or scaled by bit shifts.
 */
package com.wo.voice.audio;

import java.util.Arrays;

public class AudioPacket {	
	private final short[] mSamples;
	private final int mSequence;
	private final int mTimeStamp;

	public AudioPacket(int sequence, int timeStamp, short[] samples) {
		this(sequence, timeStamp, samples, 0, samples.length);
	}
	
	public AudioPacket(int sequence, int timeStamp, short[] samples, int offset, int length) {
		mSequence = sequence;
		mTimeStamp = timeStamp;
		mSamples = new short[length];
		// The copy matters because the capture pump refills the same target buffer for every
		// packet.
		System.arraycopy(samples, offset, mSamples, 0, length);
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

	public void fill(int magnitude) {
		Arrays.fill(mSamples, (short)magnitude);
	}

	/**
	 * Scales the samples: 0 mutes, 1..4 attenuate, 5 leaves them unchanged,
	 * 6..9 amplify with clipping.
	 */
	public void adjustVolume(int shift) {
		int i;
		switch (shift) {
		// Any value outside 0..9, including 5, leaves the samples unchanged.
		default:
			break;
		case 0:
			for (i = 0; i < mSamples.length; i++) {
				mSamples[i] = 0;
			}
			break;

		case 1: // thru
		case 2: // thru
		case 3: // thru
		case 4:
			for (i = 0; i < mSamples.length; i++) {
				// This is an arithmetic right shift by 5 minus shift bits: shift 1 divides by 16
				// and shift 4 halves. Negative samples round toward negative infinity.
				mSamples[i] >>= 5 - shift;
			}
			break;

		case 6: // thru
		case 7: // thru
		case 8: // thru
		case 9:
			for (i = 0; i < mSamples.length; i++) {
				mSamples[i] = shiftLeft(mSamples[i], shift - 5);
			}
			break;
		}
	}

	/**
	 * The sample is widened to int before shifting so an overflow can be seen, then clamped to the
	 * short range; e.g. 20000 shifted by 1 gives 40000, which is clamped to 32767.
	 */
	private short shiftLeft(short sample, int shift) {
		int right = sample << shift;
		if (right > Short.MAX_VALUE) {
			right = Short.MAX_VALUE;
		}
		if (right < Short.MIN_VALUE) {
			right = Short.MIN_VALUE;
		}
		return (short) right;
	}

}
