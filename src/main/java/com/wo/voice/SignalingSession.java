/*
 * Runs a request/response loop on its own thread over a SignalChannel. Each parsed Request goes by
 * message ID to the v2 handler (IDs 101–105) or the legacy handler (1, 2, 3, 10), and any non-null
 * Response is written back. Handlers store the negotiated codec, sampling rate and media port in
 * shared fields, which startStreaming later uses to build a MediaSession and start a repeating
 * heartbeat timer. State only moves INIT → COMMANDING → STOPPED under the instance lock, so
 * startSession acts once and only the first of abort or stopSession tears the session down.
 */
package com.wo.voice;

import android.util.Log;

import com.wo.voice.lib.audio.OpusEncoder;
import com.wo.voice.lib.audio.VoiceEncoder;
import com.wo.voice.media.MediaSession;
import com.wo.voice.media.MediaSessionFactory;
import com.wo.voice.message.ErrorResp;
import com.wo.voice.message.Request;
import com.wo.voice.message.Response;
import com.wo.voice.message.UnknownReq;
import com.wo.voice.message.legacy.PollReq;
import com.wo.voice.message.legacy.PrepareReq;
import com.wo.voice.message.legacy.PrepareResp;
import com.wo.voice.message.legacy.StartReq;
import com.wo.voice.message.legacy.StartResp;
import com.wo.voice.message.legacy.StopReq;
import com.wo.voice.message.legacy.StopResp;
import com.wo.voice.message.v2.V2CheckVersionReq;
import com.wo.voice.message.v2.V2CheckVersionResp;
import com.wo.voice.message.v2.V2PollReq;
import com.wo.voice.message.v2.V2SetCodecReq;
import com.wo.voice.message.v2.V2SetCodecResp;
import com.wo.voice.message.v2.V2StartReq;
import com.wo.voice.message.v2.V2StartResp;
import com.wo.voice.message.v2.V2StopReq;
import com.wo.voice.message.v2.V2StopResp;
import com.wo.voice.transport.MediaChannel;
import com.wo.voice.transport.SignalChannel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class SignalingSession {

	private static final String TAG = "SignalingSession";
	private static final boolean D = false;
 	private static final int FRAME_DURATIION_IN_MS = 20;
 	/**
 	 * The first tick comes 5000 ms after streaming starts, then every 5000 ms after that. The flag
 	 * starts false, so without a poll in the first 5 s the first tick aborts. After that, each 5 s
 	 * window needs at least one poll.
 	 */
 	private static final int INTERVAL_OF_POLL_IN_MS = 5000;
 	
	public static final int STATE_INIT = 0;
	public static final int STATE_COMMANDING = 1;
	public static final int STATE_STOPPED = 3;

	private int mState;

	private SignalChannel mSignalChannel;
	private MediaSession mediaSession;
	private Thread mSignallingThread;
	private UserData mUserData;
	private Timer mPollTimer;
	
	private boolean mHeartIsBeating;
	private boolean mStreaming;
	private boolean mMuted;

	/**
	 * Stays 2 until a check-version request overwrites it, and is passed to MediaSessionFactory
	 * when streaming starts.
	 */
	private int mProtocolVersion = 2;
	private int mCodec;
	private int mSamplingRate;
	private int mMediaPort;

	// handlers
	private MessageHandlerV2 messageHandlerV2;
	private LegacyMessageHandler messageHandlerV1;

	private Settings mSettings;
	private SessionListener mListener;

	public interface SessionListener {
		void onAborted();
	}
	
	/**
	 * Runs on the Timer's thread. A tick that finds no poll since the previous tick aborts;
	 * otherwise it clears the flag for the next window.
	 */
	class PollTask extends TimerTask {

		@Override
		public void run() {
			if (mHeartIsBeating == false) {
				abort();
			}
			else {
				mHeartIsBeating = false;
			}
		}
	}
	
	/**
	 * message handlers
	 */
	abstract class MessageHandler {
		public abstract Response handleRequest(Request req);
	}

	class MessageHandlerV2 extends MessageHandler {

		/**
		 * The client version is recorded even when status 0x0A rejects a protocol below 2, and
		 * mProtocolVersion keeps the rejected value.
		 */
		private Response handleCheckVersionReq(V2CheckVersionReq req) {
			int status = 0;
			mProtocolVersion = req.getProtocolVersion();

			if( mProtocolVersion < 2){
				status = 0x0A;
			}
			
			mUserData.setClientVersion(req.getClientVersion());
			mUserData.setClientOsType(req.getOsType());
			mUserData.setClientOsVersion(req.getOsVersion());
			
			return new V2CheckVersionResp(status, 4);
		}

		/**
		 * Only algorithm 2 is accepted (else 0x0C). mCodec is set before the rate is checked, so a
		 * bad rate index (0x0D) still leaves mCodec at 2. Rate index 1 gives 16000 Hz and also
		 * takes the client's UDP port.
		 */
		private Response handleSetCodecReq(V2SetCodecReq req) {
			Response resp = null;
			int alg = req.getAlgorithm();
			int rate = req.getRate();
			
			if (alg != 2) {
				resp = new V2SetCodecResp(0x0C);
			}
			else {
				mCodec = alg;
				
				if (rate == 0 || rate == 1 || rate == 2) {
					mSamplingRate = getSamplingRate(rate);
					mMediaPort = req.getUdpPort();
					resp = new V2SetCodecResp(0x0);	
				}
				else {
					resp = new V2SetCodecResp(0x0D);
				}
			}
	
			return resp;
		}

		private Response handleStartReq(V2StartReq req) {
			// 0 means streaming is running, including when it already was; 0x0E covers a wrong
			// state or a media channel failure.
			int status = startStreaming() ? 0 : 0x0E;
			return new V2StartResp(status);
		}

		private Response handleStopReq(V2StopReq req) {
			if (mStreaming) {
				stopStreaming();
			}
			return new V2StopResp(0);
		}

		/**
		 * Returning null means the signaling thread writes no reply to a poll.
		 */
		private Response handlePollReq(V2PollReq req) {
			resetPollTimer();
			return null;
		}

		@Override
		public Response handleRequest(Request req) {
			Response resp = null;

			switch (req.getID()) {
			case 101:
				resp = handleCheckVersionReq((V2CheckVersionReq) req);
				break;

			case 102:
				resp = handleSetCodecReq((V2SetCodecReq) req);
				break;

			case 103:
				resp = handleStartReq((V2StartReq) req);
				break;

			case 104:
				resp = handleStopReq((V2StopReq) req);
				break;

			case 105:
				resp = handlePollReq((V2PollReq) req);
				break;

			default:
				// Reached only if the outer dispatch routes an ID this switch lacks.
				resp = new ErrorResp(1, "");
			}
			
			return resp;
		}
	}

	class LegacyMessageHandler extends MessageHandler {

		private PrepareResp handlePrepareReq(PrepareReq req) {

			int rate = 0;
			// Packs major and minor into one number: 2.9 gives 0x209, so codec 2 with rate index 1
			// (16000 Hz). 2.5 gives 0x205, so codec 0 with rate index 0.
			int version = (req.getVerMajor() << 8) | req.getVerMinor();

			if (version <= 0x205) {
				mCodec = 0;
				rate = 0;
			}
			else if (version <= 0x208) {
				mCodec = 1;
				rate = 1;
			}
			else {
				mCodec = 2;
				rate = 1;
			}
			
			mSamplingRate = getSamplingRate(rate);

			return new PrepareResp(3, 4, mCodec, rate);
		}
		
		private StartResp handleStartReq(StartReq req) {

			StartResp resp = null;

			// Legacy start uses 1 for success and 0 for failure. Unlike v2, an already running
			// stream is reported as a failure.
			if (mStreaming) {
				Log.e(TAG, "Failed to start streaming. It's already running.");
				resp = new StartResp(0);
			}
			else if (mCodec != 2) {
				Log.e(TAG, "Invalid codec: " + mCodec);
				resp = new StartResp(0);
			}
			else {
				int status = startStreaming() ? 1 : 0;
				resp = new StartResp(status);
			}
			
			return resp;
		}

		private StopResp handleStopReq(StopReq req) {
			// Safe to call when idle because stopStreaming returns at once if nothing is
			// streaming; the reply is always 1.
			stopStreaming();
			return new StopResp(1);
		}

		private Response handlePollReq(PollReq req) {
			resetPollTimer();
			return null;
		}
		
		@Override
		public Response handleRequest(Request req) {
			Response resp = null;

			switch (req.getID()) {
			case 1:
				resp = handlePrepareReq((PrepareReq)req);
				break;
				
			case 2:
				resp = handleStartReq((StartReq)req);
				break;
				
			case 3:
				resp = handleStopReq((StopReq)req);
				break;

			case 10:
				resp = handlePollReq((PollReq)req);
				break;

			// Other IDs leave resp null, so nothing is written back.
			default:
			}
			
			return resp;
		}
	}
	
	private ErrorResp handleUnknownReq(UnknownReq req) {
		return new ErrorResp(1, req.getHint());
	}
	
	private void resetPollTimer() {
		mHeartIsBeating = true;
	}

	/**
	 * Returns null for any codec other than 2; callers must check the result.
	 */
	private VoiceEncoder getEncoder(int codec) {
		VoiceEncoder encoder = null;

		switch (codec) {
		case 2:
			encoder = new OpusEncoder(mSamplingRate, 1, FRAME_DURATIION_IN_MS);
			break;

		default:
			Log.e(TAG, "unrecognized codec: " + mCodec);
		}

		return encoder;
	}

	/**
	 * Indexes 0–2 map to 8000, 16000 and 48000 Hz, and anything above 2 falls back to 8000. A
	 * negative index is not guarded and throws ArrayIndexOutOfBoundsException.
	 */
	private int getSamplingRate(int rates) {
		int SamplingRate[] = {8000, 16000, 48000};
		int rate;
		
		if (rates > 2) {
			rate = SamplingRate[0];
		}
		else {
			rate = SamplingRate[rates];
		}
		
		return rate;
	}
	
	private Response handleRequest(Request req) {
		Response resp = null;
		int msgID = req.getID();

		switch (msgID) {
		case 101:
		case 102:
		case 103:
		case 104:
		case 105:
			resp = messageHandlerV2.handleRequest(req);
			break;

		case 1:
		case 2:
		case 3:
		case 10:
			resp = messageHandlerV1.handleRequest(req);
			break;
			
		default:
			// Any ID not listed is cast to UnknownReq. A Request of another type here throws
			// ClassCastException, which the signaling thread catches and turns into an abort.
			resp = handleUnknownReq((UnknownReq) req);
		}

		return resp;
	}

	private void abort() {
		// Checking and setting the state under the lock means abort and stopSession cannot both
		// tear down. Whichever runs second sees STOPPED and returns.
		synchronized (SignalingSession.this) {
			if (mState != STATE_COMMANDING) {
				Log.e(TAG, "We need to do nothing as the state is " + mState);
				return;
			}
			
			mState = STATE_STOPPED;
		}

		if (mStreaming) {
			stopStreaming();
		}

		try {
			mSignalChannel.close();
		} catch (IOException e) {
		}

		// This runs on the timer thread or the signaling thread, never the caller of stopSession.
		mListener.onAborted();
	}

	private boolean startStreaming() {
		
		boolean isok = false;
		
		// Refuses before startSession or after stop. An already running stream counts as success
		// without building a second MediaSession.
		if (mState != STATE_COMMANDING) {
			return isok;
		}
		
		if (mStreaming) {
			isok = true;
			return isok;
		}
		

		MediaChannel mediaChannel = null;
		
		try {
			mediaChannel = mSignalChannel.getMediaChannel(mMediaPort);
			mediaSession = MediaSessionFactory.
					getMediaSession(mProtocolVersion, 
									mediaChannel, 
									mSettings, 
									mSamplingRate, 
									FRAME_DURATIION_IN_MS, 
									mCodec);
		} catch (IOException e) {
			// On IOException mStreaming stays false and no timer is created, so stopStreaming
			// stays a no-op.
			return isok;
		}
		
		mStreaming = true;
		// Applies a mute chosen before streaming began.
		mediaSession.setMuted(mMuted);
		mediaSession.startStreaming();
		isok = true;
		
		// A fresh Timer is needed for each start because a cancelled Timer cannot schedule tasks
		// again.
		mPollTimer = new Timer();
		mPollTimer.schedule(new PollTask(), INTERVAL_OF_POLL_IN_MS, INTERVAL_OF_POLL_IN_MS);
		
		return isok;
	}

	private void stopStreaming() {
		if (mStreaming) {
			mediaSession.stopStreaming();
			// Cancelling the timer stops stale heartbeat ticks from aborting a session that is no
			// longer streaming.
			mPollTimer.cancel();
			
			mStreaming = false;
		}
	}

	public SignalingSession(SessionListener listener,
							SignalChannel signalChannel,
							int signalPort,
							Settings settings) {

		mListener = listener;
		mSignalChannel = signalChannel;
		mState = STATE_INIT;
		
		messageHandlerV1 = new LegacyMessageHandler();
		messageHandlerV2 = new MessageHandlerV2();
		
		mUserData = new UserData();
		mSettings = settings;
		
		mPollTimer = null;
		mHeartIsBeating = false;
		
		mStreaming = false;
		
		// Default media port; a successful v2 set-codec request replaces it.
		mMediaPort = settings.getMediaPort();
	}
	
	public int getState() {
		return mState;
	}

	public void setMuted(boolean muted) {
		// Remembered so the next startStreaming applies it even while idle.
		mMuted = muted;
		if (mStreaming) {
			mediaSession.setMuted(muted);
		}
	}

	public void startSession() {
		
		synchronized (SignalingSession.this) {
			// Only the first call from INIT starts the thread; later calls do nothing.
			if (mState != STATE_INIT) {
				return;
			}
			mState = STATE_COMMANDING;
		}
		
		mSignallingThread = new SignalingThread();
		mSignallingThread.start();
	}

	public void stopSession() {

		synchronized (SignalingSession.this) {
			if (mState != STATE_COMMANDING) {
				Log.e(TAG, "We need to do nothing as the state is " + mState);
				return;
			}

			mState = STATE_STOPPED;
		}

		if (mStreaming) {
			stopStreaming();
		}

		try {
			mSignalChannel.close();
		} catch (IOException e) {
		}

		try {
			// Waits for the signaling loop to exit after the channel is closed. An interrupt ends
			// the wait early and is ignored.
			mSignallingThread.join();
		} catch (InterruptedException e) {
		}
	}

	class SignalingThread extends Thread {
		public void run() {

			DataInputStream dis;
			DataOutputStream dos;

			try {
				dis = new DataInputStream(mSignalChannel.getInputStream());
				dos = new DataOutputStream(mSignalChannel.getOutputStream());
			} catch (IOException e) {
				Log.e(TAG, e.toString());
				abort();
				return;
			}

			try {
					// The state is re-read before each request, so stopSession or abort ends the
					// loop after the current request.
					while (mState == STATE_COMMANDING) {

					Request req = Request.parse(dis);

					if (req == null) {
						// A null parse ends the loop without calling abort.
						break;
					} 
					else {
						Response resp = handleRequest(req);
						
						if (resp != null) {
							resp.write(dos);
						}
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "fail to exchange:" + e.getMessage());
				// Also catches exceptions from handlers and from writing. If stopSession already
				// set STOPPED, abort logs and returns.
				abort();
			}

			try {
				dis.close();
			} catch (IOException e) {
			}

			try {
				dos.close();
			} catch (IOException e) {
			}
		}
	}
}
