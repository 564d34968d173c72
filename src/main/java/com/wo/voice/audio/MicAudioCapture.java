/*
 * Captures microphone audio on a high-priority pump thread and resamples it from the hardware rate
 * to the requested rate. The resulting fixed-length packets reach readPacket through a bounded
 * queue of five. open sets up AudioRecord, falling back to 44.1 kHz, turns on echo cancellation
 * and noise suppression where the device offers them, and then starts the pump. close clears the
 * volatile state, which ends the pump loop, joins the pump, and only then releases the recorder
 * and the effects.
 */
package com.wo.voice.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class MicAudioCapture implements AudioGenerator {
	private final String TAG = "MicAudioCapture";
	private final boolean D = false;

	public MicAudioCapture(int audioSource) {
		mAudioSource = audioSource;
	}

	@Override
	public boolean open(int samplingRate, int packetDuration) {
		// A second open while capturing returns false without touching the recorder.
		if (mState != STATE_INIT) {
			return false;
		}

		// get the initial parameters
		mTargetSamplingRate = samplingRate;
		mPacketDuration = packetDuration;

		// initialize audio recorder interface (mono, 16-bit PCM), falling back to 44.1 kHz
		if (setupHW(mTargetSamplingRate, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT)) {
			mHwSamplingRate = mTargetSamplingRate;
		} else if (setupHW(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)) {
			mHwSamplingRate = 44100;
		} else {
			Log.e(TAG, "Failed to initialize AudioRecord");
			return false;
		}
		mPacketQueue = new ArrayBlockingQueue<AudioPacket>(MAX_PACKET_COUNT);

		// now audio packets may lost silently
		mState = STATE_CAPTURING;

		// create a thread calling Recorder.read() aggressively
		mAudioPump = new Thread(new AudioPump());
		mAudioPump.setPriority(Thread.MAX_PRIORITY);
		mAudioPump.start();

		return true;
	}

	private boolean setupHW(int samplingRate, int channelConfig, int audioFormat) {
		int minBufSize = AudioRecord.getMinBufferSize(samplingRate,
				channelConfig, audioFormat);
		// room for MAX_PACKET_COUNT packets of 16-bit samples
		int frameSize = samplingRate * mPacketDuration / 1000 * 2;
		// This relies on open having set mPacketDuration first. Example: 16000 Hz and 20 ms give
		// 320 samples, or 640 bytes, so the buffer is at least 3200 bytes unless the platform
		// minimum is larger.
		int bufSize = Math.max(minBufSize, frameSize * MAX_PACKET_COUNT);

		try {
			mAudioRecord = new AudioRecord(mAudioSource, samplingRate,
					channelConfig, audioFormat, bufSize);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, e.toString());
			return false;
		}

		// A constructed AudioRecord can still fail to initialize; it is released here so the 44.1
		// kHz attempt starts with no recorder held.
		if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			mAudioRecord.release();
			mAudioRecord = null;
			return false;
		}

		// The effects attach to this recorder's audio session.
		checkAndEnableNsEC();

		return true;
	}

	@Override
	public void close() {
		if (mState != STATE_CAPTURING) {
			return;
		}
		// Clearing the state first lets the pump exit after its current read. The join that
		// follows keeps the recorder from being stopped and released while the pump is still
		// reading from it.
		mState = STATE_INIT;

		try {
			mAudioPump.join();
		} catch (InterruptedException e) {
			// this should never happen
		}

		mAudioRecord.stop();
		mAudioRecord.release();
		mAudioRecord = null;
		if (mEchoCanceler != null) {
			mEchoCanceler.release();
			mEchoCanceler = null;
		}

		if (mNoiseSuppressor != null) {
			mNoiseSuppressor.release();
			mNoiseSuppressor = null;
		}

		mPacketQueue.clear();
	}

	@Override
	public AudioPacket readPacket() throws IllegalStateException {
		AudioPacket packet = null;
		// The pump ends early only when the recorder fails; its packets are still taken.
		while (mState == STATE_CAPTURING && packet == null
				&& (mAudioPump.isAlive() || !mPacketQueue.isEmpty())) {
			try {
				// Polling in 20 ms slices lets the loop notice a close or the end of the pump
				// instead of blocking indefinitely.
				packet = mPacketQueue.poll(20, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				// ignore
			}
		}
		// Throws whenever capture has stopped, even if a packet was just taken, or the recorder
		// failed.
		if (mState != STATE_CAPTURING || packet == null) {
			throw new IllegalStateException();
		}
		return packet;
	}

	class AudioPump implements Runnable {
		@Override
		public void run() {
			// Samples per packet at each rate; e.g. 20 ms is 320 target samples at 16 kHz and 882
			// hardware samples at 44.1 kHz.
			int nTargetSamples = mTargetSamplingRate * mPacketDuration / 1000;
			int nHwSamples = mHwSamplingRate * mPacketDuration / 1000;
			short[] hwBuffer = new short[nHwSamples];
			short[] targetBuffer = new short[nTargetSamples];
			Resampler resampler = ResamplerFactory.makeResampler(mHwSamplingRate,
					mTargetSamplingRate);

			mAudioRecord.startRecording();

			long ts0 = getCurrentTimeInMillSeconds();
			int seq = 0;
			while (mState == STATE_CAPTURING) {
				// The timestamp is in milliseconds since the pump started and is taken before the
				// blocking read, so it marks when that read began.
				int timestamp = (int) (getCurrentTimeInMillSeconds() - ts0);
				// A negative read ends the pump; readPacket then drains what is queued and throws.
				if (!readBlockFromHardware(hwBuffer, 0, nHwSamples)) {
					break;
				}

				resampler.process(hwBuffer, 0, hwBuffer.length, targetBuffer, 0,
						targetBuffer.length);

				// push the packet to the queue if there is room, otherwise drop it
				if (mPacketQueue.remainingCapacity() > 0) {
					try {
						AudioPacket audioPacket = new AudioPacket(
						        seq, timestamp, targetBuffer);
				        mPacketQueue.put(audioPacket);	
					} catch (InterruptedException e) {
					}
				}
				seq++;
			}

			// The resampler is closed on the pump thread once the loop ends, whether by close or
			// by a read failure.
			resampler.close();
		}

		private boolean readBlockFromHardware(short[] buffer, int offset,
				int count) {
			int nRead = 0;
			// AudioRecord.read may return fewer samples than requested, so the loop continues
			// until the block is full.
			while (nRead != count) {
				int ret = mAudioRecord.read(buffer, offset + nRead, count
						- nRead);
				if (ret < 0) {
					return false;
				}
				nRead += ret;
			}
			return true;
		}
	}

	private void checkAndEnableNsEC() {
		// These effects need Jelly Bean; older devices capture without them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			int audioSession = mAudioRecord.getAudioSessionId();
			if (AcousticEchoCanceler.isAvailable()) {
				mEchoCanceler = AcousticEchoCanceler.create(audioSession);
				if (mEchoCanceler != null && !mEchoCanceler.getEnabled()) {
					mEchoCanceler.setEnabled(true);
				}
			}
			if (NoiseSuppressor.isAvailable()) {
				mNoiseSuppressor = NoiseSuppressor.create(audioSession);
				if (mNoiseSuppressor != null && !mNoiseSuppressor.getEnabled()) {
					mNoiseSuppressor.setEnabled(true);
				}
			}
		}
	}

	private long getCurrentTimeInMillSeconds() {
		return SystemClock.elapsedRealtime();
	}
	
	private static final int STATE_INIT = 0;
	private static final int STATE_CAPTURING = 1;

	private static final int MAX_PACKET_COUNT = 5;

	private int mAudioSource;
	/**
	 * This is volatile so the pump thread and reader threads see the change made by close.
	 */
	private volatile int mState;
	private AudioRecord mAudioRecord = null;

	private AcousticEchoCanceler mEchoCanceler;
	private NoiseSuppressor mNoiseSuppressor;

	private Thread mAudioPump;

	private int mTargetSamplingRate;
	private int mPacketDuration;
	private BlockingQueue<AudioPacket> mPacketQueue;
	private int mHwSamplingRate;
}
