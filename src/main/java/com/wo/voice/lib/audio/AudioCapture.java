/*
 * Reads mono 16-bit PCM from an AudioRecord on a max-priority pump thread, resamples each raw
 * frame to the requested rate, and queues it as an AudioPacket that readPacket takes. open first
 * tries the requested rate and, if the recorder will not initialise, records at 44100 Hz and
 * resamples. It also enables echo cancellation and noise suppression where the device offers them.
 * The pump and readers share mPackets as both lock and wait/notify monitor, and mState is the stop
 * signal for both. close must run after open and waits for the pump to end before releasing the
 * recorder.
 */
package com.wo.voice.lib.audio;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;

public class AudioCapture {
	private final String TAG = "AudioCapture";
	private final boolean D = false;
	private static final int STATE_INIT = 0;
	private static final int STATE_OPENED = 1;
	/**
	 * Caps the queue at 5 frames and also sets the minimum recorder buffer.
	 */
	private static final int MAX_FRAME_COUNT = 5;

	private int mAudioSource;
	private int mSamplingRate;
	private int mFrameDuration; // ms
	private int mSamplesPerFrame;
	/**
	 * Counted at the capture rate, which can be 44100 Hz; mSamplesPerFrame is at the output rate.
	 */
	private int mSamplesPerRawFrame; // samples

	// One list for the object's life, so a reader never locks null or a replaced list.
	private final ArrayList<AudioPacket> mPackets = new ArrayList<AudioPacket>();
	private Thread mPumpThread;
	private AudioRecord mAudioRecord = null;
	private int mState = STATE_INIT;
	private Resampler mResampler;
	
	private AcousticEchoCanceler mEchoCanceler;
	private NoiseSuppressor mNoiseSuppressor;

	public AudioCapture(int audioSource, int samplingRate, int frameDuration) {
		mAudioSource = audioSource;
		mSamplingRate = samplingRate;
		mFrameDuration = frameDuration;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void checkAndEnableNsEC() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			
			int audioSessionId = mAudioRecord.getAudioSessionId();
			
			if (AcousticEchoCanceler.isAvailable()) {
				mEchoCanceler = AcousticEchoCanceler.create(audioSessionId);
				
				if (mEchoCanceler != null) {
					if (mEchoCanceler.getEnabled() == false) {
						mEchoCanceler.setEnabled(true);
					}
				}
			}
			
			if (NoiseSuppressor.isAvailable()) {
				mNoiseSuppressor = NoiseSuppressor.create(audioSessionId);
				
				if (mNoiseSuppressor != null) {
					if (mNoiseSuppressor.getEnabled() == false) {
						mNoiseSuppressor.setEnabled(true);
					}
				}
			}
		}
	}
	
	private long getCurrentTimeInMillSeconds() {
		return SystemClock.elapsedRealtime();
	}

	/**
	 * Loops until exactly count samples are read; a negative return fails the whole block.
	 */
	private boolean readBlockFromHardware(short[] dst, final int offset,
			final int count) {

		int totalSamplesRead = 0;

		while (totalSamplesRead != count) {

			int samplesRead = mAudioRecord.read(dst, offset + totalSamplesRead,
					count - totalSamplesRead);

			if (samplesRead < 0) {
				return false;
			}

			totalSamplesRead += samplesRead;
		}

		return true;
	}

	private boolean setup(int sampleRate, int channelConfig, int audioFormat) {

		int minBufSize = AudioRecord.getMinBufferSize(sampleRate,
				channelConfig, audioFormat);
		// At 20 ms and 44100 Hz this is 882 samples. 882 × 2 bytes × 5 = 8820 bytes is used if
		// getMinBufferSize returns less.
		mSamplesPerRawFrame = mFrameDuration * sampleRate / 1000;
		int minFrameBufSize = mSamplesPerRawFrame
				* (16 / 8) * MAX_FRAME_COUNT;

		int bufferSizeInBytes = (minBufSize < minFrameBufSize) ? 
				minFrameBufSize : minBufSize;

		try {
			mAudioRecord = new AudioRecord(mAudioSource, sampleRate,
					channelConfig, audioFormat, bufferSizeInBytes);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, e.toString());
			return false;
		}

		// Check that the AudioRecord has been successfully
		// initialized

		if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			mAudioRecord.release();
			mAudioRecord = null;
			return false;
		}

		return true;
	}

	public synchronized boolean close() {

		if (mState != STATE_OPENED) {
			return false;
		}

		// Leaving OPENED first lets the pump loop and waiting readers see the stop.
		mState = STATE_INIT;

		// An interrupted join is tried again, so nothing is released while the pump runs.
		while (mPumpThread.isAlive()) {
			try {
				mPumpThread.join();
			} catch (InterruptedException e) {
			}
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
		
		// Wakes readers blocked in readPacket; they see the state is no longer OPENED and return
		// null.
		synchronized (mPackets) {
			mPackets.notifyAll();
		}
		
		mPackets.clear();

		mResampler.close();

		return true;
	}

	public synchronized boolean open() {

		if (mState != STATE_INIT) {
			return false;
		}

		// fall back to 44.1 kHz capture and resample when the requested rate is not supported
		if (setup(mSamplingRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)) {
			// Same rate in and out when the hardware supports the requested rate.
			mResampler = new Resampler(mSamplingRate, mSamplingRate);
			mResampler.open();
		}
		else {
			// This setup's result is not checked here; the null and state test below covers both
			// paths.
			setup(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			mResampler = new Resampler(44100, mSamplingRate);
			mResampler.open();
		}

		if (mAudioRecord == null || mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			Log.e(TAG, "Failed to initialize AudioRecord");
			mResampler.close();
			
			return false;
		}
		
		// At 16000 Hz and 20 ms this is 320 output samples per frame.
		mSamplesPerFrame = mSamplingRate * mFrameDuration / 1000;
		
		checkAndEnableNsEC();

		// Must be set before the pump starts, because the pump loops only while OPENED.
		mState = STATE_OPENED;
		mPackets.clear();
		mAudioRecord.startRecording();
		mPumpThread = new PumpThread();
		mPumpThread.setPriority(Thread.MAX_PRIORITY);
		mPumpThread.start();
		
		return true;
	}

	/**
	 * Blocks until a packet arrives or close runs, and returns null when not open. Interrupts are
	 * swallowed and the wait resumes.
	 */
	public AudioPacket readPacket() {

		if (mState != STATE_OPENED) {
			return null;
		}

		AudioPacket p = null;
		
		synchronized (mPackets) {
			while (mPackets.isEmpty()) {
				if (mState != STATE_OPENED) {
					return null;
				}

				try {
					mPackets.wait();
				} catch (InterruptedException e) {
				}
			}
			
			// Checked again after waking, because close may have run while packets were still
			// queued.
			if (mState == STATE_OPENED) {
				p = mPackets.remove(0);
			}
		}

		return p;
	}
	
	class PumpThread extends Thread {
		public void run() {

			int nSeq = 0;
			short[] buf = new short[mSamplesPerRawFrame];
			short[] buf2 = new short[mSamplesPerFrame];

			long firstPacketTime = getCurrentTimeInMillSeconds();
			while (mState == STATE_OPENED) {
				// Milliseconds since the pump started, taken just before the blocking read.
				final int timeStamp = (int) (getCurrentTimeInMillSeconds() - firstPacketTime);

				if (!readBlockFromHardware(buf, 0, mSamplesPerRawFrame)) {
					break;
				}
				
				//TODO: try-catch logic
				// A frame the resampler gives no output for is skipped, not queued stale.
				if (!mResampler.process(buf, 0, buf.length, buf2)) {
					continue;
				}
				
				synchronized (mPackets) {

					// drop the oldest packet when the queue is full
					if (mPackets.size() >= MAX_FRAME_COUNT) {
						// With 5 queued, a new frame evicts the oldest, so readers may see gaps in
						// sequence numbers.
						mPackets.remove(0);
					}

					// AudioPacket copies buf2, so the pump can reuse that buffer for the next
					// frame.
					mPackets.add(new AudioPacket(nSeq++, timeStamp, buf2));

					if (mPackets.size() == 1) {
						// Notifies only on the empty-to-one change, when a reader may be waiting;
						// one waiter is woken.
						mPackets.notify();
					}
				}
			}
		}
	}

}
