package com.wo.voice2;

import android.util.Log;

import com.wo.voice2.audio.AudioGenerator;
import com.wo.voice2.audio.NullEncoder;
import com.wo.voice2.audio.OpusEncoder;
import com.wo.voice2.audio.VoiceEncoder;
import com.wo.voice2.concurrent.MessageLooper;
import com.wo.voice2.media.MediaSession;
import com.wo.voice2.media.MediaSessionFactory;
import com.wo.voice2.message.EmptyResponse;
import com.wo.voice2.message.ErrorResp;
import com.wo.voice2.message.Request;
import com.wo.voice2.message.Response;
import com.wo.voice2.message.UnknownReq;
import com.wo.voice2.message.v2.V2CheckVersionReq;
import com.wo.voice2.message.v2.V2CheckVersionResp;
import com.wo.voice2.message.v2.V2PollReq;
import com.wo.voice2.message.v2.V2SetCodecReq;
import com.wo.voice2.message.v2.V2SetCodecResp;
import com.wo.voice2.message.v2.V2StartReq;
import com.wo.voice2.message.v2.V2StartResp;
import com.wo.voice2.message.v2.V2StopReq;
import com.wo.voice2.message.v2.V2StopResp;
import com.wo.voice2.transport.BluetoothOffException;
import com.wo.voice2.transport.MediaChannel;
import com.wo.voice2.transport.SignalChannel;
import com.wo.voice2.transport.Transport;
import com.wo.voice2.transport.WifiOffException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class VoiceManager {

	//============================================================
	// Nested classes
	//============================================================

	class MessageLooperListener implements MessageLooper.MessageLooperListener {

		@Override
		public void onMessage(int msgId, int arg1, int arg2, int arg3, Object obj) {
			switch (msgId) {
			case MSG_START_SERVER:
				List<Object> list = (List<Object>)obj;
				Transport transport = (Transport)list.get(0);
				AudioGenerator generator = (AudioGenerator)list.get(1);
				startServerInternal(transport, generator);
				break;
			case MSG_STOP_SERVER:
				stopServerInternal(ERROR_NONE);
				break;
			case MSG_CLIENT_CONNECTION:
				// Only one client is served at a time, so a connection arriving in any other state
				// is closed at once. The state must become STATE_CONNECTED before the signal
				// thread starts, because its loop runs only while the state is STATE_CONNECTED.
				if (mState == STATE_STARTED) {
					updateState(STATE_CONNECTED, ERROR_NONE);
					mSignalChannel = (SignalChannel)obj;
					mSignalThread = new SignalTask();
					mSignalThread.start();
				}
				else {
					((SignalChannel)obj).close();
				}
				break;
			case MSG_ACCEPT_FAIL:
				stopServerInternal(ERROR_SOCKET_ACCEPT_ERROR);
				break;
			case MSG_START_STREAMING:
				MediaChannel mediaChannel = (MediaChannel)obj;
				startStreamingInternal(mediaChannel);
				break;
			case MSG_STOP_STREAMING:
			// A failed stream ends, so that the client can start it again.
			case MSG_MEDIA_CONNECTION_FAIL:
				stopStreamingInternal();
				break;
			case MSG_SIGNAL_CONNECTION_FAIL:
			case MSG_POLL_TIMER_EXPIRING:
				stopConnectionInternal();
				break;
			case MSG_MIC_OPEN_FAILS:
				stopServerInternal(ERROR_MIC_OPEN_ERROR);
				break;

			}

			checkRep();
		}

	}

	class SignalTask extends Thread {

		private void handleRequests(SignalChannel channel) throws IOException {
			InputStream is = channel.getInputStream();
			OutputStream os = channel.getOutputStream();

			while (mState == STATE_CONNECTED) {
				// The casts below rely on parse returning the request class that matches each ID.
				// The loop ends when the state leaves STATE_CONNECTED or the stream fails.
				Request request = Request.parse(is);
				final int id = request.getID();
				Response response;

				switch (id) {
				case 0:
					response = handleUnknownReq((UnknownReq)request);
					break;
				case 101:
					response = handleCheckVersionReq((V2CheckVersionReq)request);
					break;
				case 102:
					response = handleSetCodecReq((V2SetCodecReq)request);
					break;
				case 103:
					response = handleStartReq((V2StartReq)request);
					break;
				case 104:
					response = handleStopReq((V2StopReq)request);
					break;
				case 105:
					response = handlePollReq((V2PollReq)request);
					break;
				default:
					response = new ErrorResp(1, "");
				}

				response.write(os);
			}
		}

		@Override
		public void run() {
			try {
				handleRequests(mSignalChannel);
			}
			catch (IOException e) {
				// The connection is lost. Don't care about the details.
				mMessageLooper.postMessage(MSG_SIGNAL_CONNECTION_FAIL);
			}
		}

	}

	class ServerTask implements Runnable {

		@Override
		public void run() {
			try {
				while (mState >= STATE_STARTED) {
					SignalChannel channel = mTransport.waitForConnection();
					mMessageLooper.postMessage(MSG_CLIENT_CONNECTION, channel);
				}
			}
			catch (IOException e) {
				// Inform the listener the failure.
				mMessageLooper.postMessage(MSG_ACCEPT_FAIL, ERROR_SOCKET_ACCEPT_ERROR);
				return;
			}
		}

	}

	class StreamingThread extends Thread {

		private final MediaChannel mediaChannel;

		public StreamingThread(MediaChannel mediaChannel) {
			this.mediaChannel = mediaChannel;
		}

		@Override
		public void run() {
			// If the microphone cannot be opened, the whole server stops, not only the stream.
			if (mAudioGenerator.open(mSamplingRate, FRAME_DURATION_IN_MS) == false) {
				mediaChannel.close();
				mMessageLooper.postMessage(MSG_MIC_OPEN_FAILS);
				return;
			}

			VoiceEncoder encoder = null;
			try {
				// mCodec and mSamplingRate come from the set-codec request and start at 0, so
				// starting before that request makes getEncoder throw and the stream ends as failed.
				encoder = getEncoder(mCodec, mSamplingRate);
				if (encoder.open() == false) {
					throw new IllegalStateException("Failed to open encoder");
				}

				MediaSession mediaSession = MediaSessionFactory.makeMediaSession(mProtocolVersion);

				while (mStreaming) {
					byte[] pcm = mAudioGenerator.readPacket();
					byte[] packet = mediaSession.packetize(pcm, encoder, mMuted, mVolumeLevel);
					mediaChannel.writePacket(packet, 0, packet.length);
				}
			}
			catch (IOException | RuntimeException e) {
				// An error after mStreaming was cleared comes from the stop itself and is not
				// reported.
				if (mStreaming) {
					mMessageLooper.postMessage(MSG_MEDIA_CONNECTION_FAIL);
				}
				Log.e(TAG, e.toString());
			}
			finally {
				if (encoder != null) {
					encoder.close();
				}
				mAudioGenerator.close();
				mediaChannel.close();
			}
		}

	}

	/**
	 * Runs every INTERVAL_OF_POLL_IN_MS, first after one interval. A poll must arrive between two
	 * runs, so the link is dropped after at least 5000 and under 10000 ms without polls. The flag
	 * is not set when streaming starts, so the first run already needs a poll.
	 */
	class PollTask extends TimerTask {

		@Override
		public void run() {
			if (mHeartIsBeating == false) {
				mMessageLooper.postMessage(MSG_POLL_TIMER_EXPIRING);
			}
			else {
				mHeartIsBeating = false;
			}
		}

	}

	public interface VoiceListener {

		void onStateChanged(int state, int error);

	}

	//============================================================
	// Constants
	//============================================================

	private static final boolean D = false;
	private static final String TAG = "VoiceManager";

	// The voice manager is in inactive state.
	public static final int STATE_STOPPED = 0;

	// The voice manager is starting the server and about to enter
	// the "started" state.
	public static final int STATE_STARTING = 1;

	// The voice server is running and is waiting for clients to connect.
	public static final int STATE_STARTED = 2;

	// The server has a client connected and is in active state.
	public static final int STATE_CONNECTED = 3;

	public static final int ERROR_NONE = 0;

	public static final int ERROR_SOCKET_ACCEPT_ERROR = 10;

	public static final int ERROR_SOCKET_CREATE_ERROR = 11;

	public static final int ERROR_BLUETOOTH_OFF = 3;

	public static final int ERROR_WIFI_OFF = 5;

	public static final int ERROR_NO_LISENSEE = 20;

	public static final int ERROR_NO_RECORD_PERMISSION = 30;

	public static final int ERROR_MIC_OPEN_ERROR = 40;

	public static final int ERROR_ILLEGAL_PORT = 50;

	//------------------------------
	// Some magic values

	// Time interval of polling from the client, in milliseconds.
	private static final int INTERVAL_OF_POLL_IN_MS = 5000;

	/**
	 * One 20 ms frame at 16000 Hz is 320 samples.
	 */
	private static final int FRAME_DURATION_IN_MS = 20;

	//------------------------------
	// Internal messages

	private static final int MSG_START_SERVER = 0;

	private static final int MSG_STOP_SERVER = 1;

	private static final int MSG_CLIENT_CONNECTION = 2;

	private static final int MSG_ACCEPT_FAIL = 20;

	private static final int MSG_START_STREAMING = 10;

	private static final int MSG_STOP_STREAMING = 11;

	private static final int MSG_MEDIA_CONNECTION_FAIL = 40;

	private static final int MSG_SIGNAL_CONNECTION_FAIL = 30;

	private static final int MSG_POLL_TIMER_EXPIRING = 50;

	private static final int MSG_MIC_OPEN_FAILS = 60;
	//============================================================
	// Fields
	//============================================================

	//------------------------------
	// Parameters

	private VoiceListener mListener;

	//------------------------------
	// Connection

	private int mMediaPort;

	private int mCodec;

	private int mProtocolVersion;

	private int mSamplingRate;

	//------------------------------
	// Connection

	// Socket used to listen for signal connection adn the media connection.
	private Transport mTransport;

	private AudioGenerator mAudioGenerator;

	private SignalChannel mSignalChannel;

	//------------------------------
	// State

	private volatile int mState;

	private volatile boolean mStreaming;

	private boolean mMuted;

	private int mVolumeLevel;

	private Thread mStreamingThread;

	// The server thread waits for connections and posts them to the
	// message looper.
	private Thread mServerThread;

	// The signal thread will handle the request and send responses.
	private Thread mSignalThread;

	// Set when a poll request arrives and cleared by the poll timer. If the
	// timer fires while the flag is still cleared, the voice manager declares
	// the connection lost and stops the connection.
	// For simplicity, the flag is not protected.
	private boolean mHeartIsBeating;

	private MessageLooper mMessageLooper;

	private Timer mPollTimer;

	//============================================================
	// Constructors
	//============================================================

	public VoiceManager(VoiceListener listener) {
		mListener = listener;
		mState = STATE_STOPPED;
		mSignalChannel = null;
		mTransport = null;

		mMessageLooper = new MessageLooper(new MessageLooperListener());
	}

	//============================================================
	// Internal service
	//============================================================

	private void assertTrue(boolean value) {
	}

	/**
	 * Lists what each state requires after every message. STATE_STARTING never lasts past one
	 * message, so it has no case.
	 */
	private void checkRep() {
		switch (mState) {
		case STATE_STOPPED:
			assertTrue(mTransport == null);
			assertTrue(mSignalChannel == null);
			assertTrue(mStreaming == false);
			break;

		case STATE_STARTED:
			assertTrue(mTransport != null);
			assertTrue(mSignalChannel == null);
			assertTrue(mServerThread.isAlive());
			assertTrue(mStreaming == false);
			break;

		case STATE_CONNECTED:
			assertTrue(mTransport != null);
			assertTrue(mSignalChannel != null);
			assertTrue(mServerThread.isAlive());
			assertTrue(mSignalThread.isAlive());
			if (mStreaming) {
				assertTrue(mStreamingThread.isAlive());
			}
			break;
		}
	}

	private VoiceEncoder getEncoder(int codec, int samplingRate) {
		switch (codec) {
		// These codes must match the ones handleSetCodecReq accepts. Opus is opened as mono.
		case 2:
			return new OpusEncoder(samplingRate, 1, FRAME_DURATION_IN_MS);
		case 100:
			return new NullEncoder();
		}
		throw new IllegalArgumentException("Unknown codec: " + codec);
	}

	/**
	 * Maps the index to a rate, for example 1 to 16000. Any index outside 0 to 2 throws.
	 */
	private int getSamplingRate(int samplingRateOption) {
		int[] options = new int[] {
				8000,
				16000,
				48000
		};

		if (samplingRateOption < 0 || samplingRateOption >= options.length) {
			throw new IllegalArgumentException("Invalid index: " + samplingRateOption);
		}

		return options[samplingRateOption];
	}

	private Response handleCheckVersionReq(V2CheckVersionReq req) {
		int error = ERROR_NONE;

		// The version is stored even when rejected with code 10. It later selects the media
		// session format.
		mProtocolVersion = req.getProtocolVersion();
		if (mProtocolVersion < 2) {
			error = 10;
		}
		return new V2CheckVersionResp(error, 4);
	}

	private ErrorResp handleUnknownReq(UnknownReq req) {
		return new ErrorResp(1,
				"Unknown req: " + req.getActualReqID());
	}

	private Response handleSetCodecReq(V2SetCodecReq req) {
		// The codec is checked first, so code 12 leaves every setting unchanged. Code 13 for a bad
		// rate leaves the new codec stored, and the port is stored only when both are valid.
		if (req.getAlgorithm() == 2 ||
				req.getAlgorithm() == 100) {
			mCodec = req.getAlgorithm();
		}
		else {
			return new V2SetCodecResp(12);
		}

		int samplingRateOptions = req.getRate();
		try {
			mSamplingRate = getSamplingRate(samplingRateOptions);
		}
		catch (IllegalArgumentException e) {
			return new V2SetCodecResp(13);
		}

		mMediaPort = req.getUdpPort();

		return new V2SetCodecResp(0);
	}

	private Response handleStartReq(V2StartReq req) {
		MediaChannel mediaChannel;

		try {
			mediaChannel = mSignalChannel.getMediaChannel(mMediaPort);
		}
		catch (IOException e) {
			return new V2StartResp(14);
		}

		mMessageLooper.postMessage(MSG_START_STREAMING, mediaChannel);

		return new V2StartResp(0);
	}

	private Response handleStopReq(V2StopReq req) {
		mMessageLooper.postMessage(MSG_STOP_STREAMING);

		return new V2StopResp(0);
	}

	private Response handlePollReq(V2PollReq req) {
		resetPollTimer();

		return new EmptyResponse();
	}

	private void resetPollTimer() {
		mHeartIsBeating = true;
	}

	private void startServerInternal(Transport transport, AudioGenerator audioGenerator) {
		if (mState >= STATE_STARTING) {
			// Already started or being started.
			Log.e(TAG, "Cannot start. Current state: " + mState);
			return;
		}

		// Enter the starting state to avoid being asked to start again.
		updateState(STATE_STARTING, ERROR_NONE);

		try {
			transport.open();
		}
		catch (IllegalArgumentException e) {
			// The port is illegal.
			updateState(STATE_STOPPED, ERROR_ILLEGAL_PORT);
		}
		catch (BluetoothOffException e) {
			updateState(STATE_STOPPED, ERROR_BLUETOOTH_OFF);
		}
		catch (WifiOffException e) {
			updateState(STATE_STOPPED, ERROR_WIFI_OFF);
		}
		catch (IOException e) {
			updateState(STATE_STOPPED, ERROR_SOCKET_CREATE_ERROR);
		}

		if (mState == STATE_STOPPED) {
			// Fail to start. Stop here.
			return;
		}

		// Fetch the transport
		mTransport = transport;
		mAudioGenerator = audioGenerator;

		// The service is ready to go.
		updateState(STATE_STARTED, ERROR_NONE);

		// The transport is createad and opened successfully.
		mServerThread = new Thread(new ServerTask());
		mServerThread.start();
	}

	private boolean startStreamingInternal(MediaChannel mediaChannel) {
		final boolean RESULT_OK = true;

		// The running stream stays; the new media channel is closed unused.
		if (mStreaming) {
			mediaChannel.close();
			return RESULT_OK;
		}

		// Set before the thread starts because its loop runs only while this flag is true. The
		// thread runs at top priority to keep frame timing.
		mStreaming = true;
		mStreamingThread = new StreamingThread(mediaChannel);
		mStreamingThread.setPriority(Thread.MAX_PRIORITY);
		mStreamingThread.start();

		// Start the timer for polling.
		mPollTimer = new Timer();
		mPollTimer.schedule(new PollTask(),
				INTERVAL_OF_POLL_IN_MS,
				INTERVAL_OF_POLL_IN_MS);

		return RESULT_OK;
	}

	private void stopConnectionInternal() {
		if (mState != STATE_CONNECTED) {
			return;
		}

		// Streaming is stopped first so that the media thread has ended before the signal side is
		// torn down.
		if (mStreaming) {
			stopStreamingInternal();
		}

		// Enter the started state immediately to avoid being asked
		// to stop again.
		updateState(STATE_STARTED, ERROR_NONE);

		// The state must already be STATE_STARTED when the channel is closed. The signal thread's
		// blocked read then fails and it posts MSG_SIGNAL_CONNECTION_FAIL, which is ignored
		// because this method returns early outside STATE_CONNECTED.
		mSignalChannel.close();
		try {
			mSignalThread.join();
		}
		catch (InterruptedException e) {
		}
		mSignalChannel = null;
	}

	private void stopServerInternal(int error) {
		if (mState < STATE_STARTED) {
			// Do nothing if the service is not started or is being
			// started.
			return;
		}

		if (mState == STATE_CONNECTED) {

			// Close the client and fall into "started" state.
			stopConnectionInternal();
		}

		// Enter the stopped state immediately to avoid being asked
		// to stop again.
		updateState(STATE_STOPPED, error);

		// Closing the transport makes the blocked waitForConnection throw. ServerTask then posts
		// MSG_ACCEPT_FAIL, which is ignored because the state is already STATE_STOPPED, and the
		// join below waits for that thread to end.
		mTransport.close();
		try {
			mServerThread.join();
		}
		catch (InterruptedException e) {
		}
		mTransport = null;
	}

	//------------------------------
	// Streaming session

	private void stopStreamingInternal() {
		if (mStreaming == false) {
			return;
		}

		// Clearing the flag ends the streaming loop after the current packet. The join blocks the
		// looper until the encoder, generator and channel are closed, and only then is the poll
		// timer cancelled.
		mStreaming = false;

		try {
			mStreamingThread.join();
		}
		catch (InterruptedException e) {
		}

		mPollTimer.cancel();
	}

	/**
	 * The listener is called on the looper thread for every transition, even a repeat of the same
	 * state.
	 */
	private void updateState(int state, int error) {
		mState = state;
		mListener.onStateChanged(state, error);
	}

	//============================================================
	// API
	//============================================================

	public void destroy() {
		mMessageLooper.destroy();
	}

	public int getState() {
		return mState;
	}

	/**
	 * Queries the streaming state of the voice manager.
	 * @return true if streaming is in progress,
	 * and return false if streaming is not yet started or stopped.
	 */
	public boolean isStreaming() {
		return mStreaming;
	}

	/**
	 * Read by the streaming thread for each packet, so a change applies from the next frame.
	 */
	public void setMute(boolean muted) {
		mMuted = muted;
	}

	public void setVolumeLevel(int level) {
		mVolumeLevel = level;
	}

	public void startServer(Transport transport, AudioGenerator audioGenerator) {
		// The handler reads the transport at index 0 and the generator at index 1.
		List<Object> list = new ArrayList<Object>();
		list.add(transport);
		list.add(audioGenerator);
		mMessageLooper.postMessage(MSG_START_SERVER, list);
	}

	public void stopServer() {
		mMessageLooper.postMessage(MSG_STOP_SERVER);
	}

}
