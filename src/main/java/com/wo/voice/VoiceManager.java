/*
 * Runs a voice-streaming server as a state machine that moves through STOPPED, STARTING, STARTED
 * and CONNECTED. The public methods and the worker threads only post messages to a MessageLooper,
 * and its listener makes every state change. A server thread accepts signal connections and posts
 * each one back. A signal thread parses requests and writes one response for each. A streaming
 * thread reads audio packets, encodes them with the codec chosen by SetCodec and writes them to a
 * media channel. These threads share mState, mStreaming, mMuted, mVolumeLevel and the SetCodec
 * results, and a poll timer drops the client when no poll request arrives in a period.
 */
package com.wo.voice;

import android.util.Log;

import com.wo.voice.audio.AudioGenerator;
import com.wo.voice.audio.AudioPacket;
import com.wo.voice.audio.NullEncoder;
import com.wo.voice.audio.OpusEncoder;
import com.wo.voice.audio.VoiceEncoder;
import com.wo.voice.concurrent.MessageLooper;
import com.wo.voice.media.MediaSession;
import com.wo.voice.media.MediaSessionFactory;
import com.wo.voice.message.EmptyResponse;
import com.wo.voice.message.ErrorResp;
import com.wo.voice.message.Request;
import com.wo.voice.message.Response;
import com.wo.voice.message.UnknownReq;
import com.wo.voice.message.v2.V2CheckVersionReq;
import com.wo.voice.message.v2.V2CheckVersionResp;
import com.wo.voice.message.v2.V2PollReq;
import com.wo.voice.message.v2.V2SetCodecReq;
import com.wo.voice.message.v2.V2SetCodecResp;
import com.wo.voice.message.v2.V2StartReq;
import com.wo.voice.message.v2.V2StartResp;
import com.wo.voice.message.v2.V2StopReq;
import com.wo.voice.message.v2.V2StopResp;
import com.wo.voice.transport.BluetoothOffException;
import com.wo.voice.transport.MediaChannel;
import com.wo.voice.transport.SignalChannel;
import com.wo.voice.transport.Transport;
import com.wo.voice.transport.WifiOffException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class VoiceManager {
    private static final boolean D = false;

    /**
     * States are ordered, so mState >= STATE_STARTED means the server is listening in either
     * STARTED or CONNECTED; startServerInternal, stopServerInternal and ServerTask depend on this
     * order.
     */
    public static final int STATE_STOPPED      = 0;
    public static final int STATE_STARTING     = 1;
    public static final int STATE_STARTED      = 2;
    public static final int STATE_CONNECTED    = 3;

    /**
     * Error codes passed to VoiceListener.onStateChanged together with the new state; normal
     * transitions use ERROR_NONE.
     */
    public static final int ERROR_NONE                   = 0;
    public static final int ERROR_BLUETOOTH_OFF          = 3;
    public static final int ERROR_WIFI_OFF               = 5;
    public static final int ERROR_SOCKET_ACCEPT_ERROR    = 10;
    public static final int ERROR_SOCKET_CREATE_ERROR    = 11;
    public static final int ERROR_NO_LISENSEE            = 20;
    public static final int ERROR_NO_RECORD_PERMISSION   = 30;
    public static final int ERROR_MIC_OPEN_ERROR         = 40;
    public static final int ERROR_ILLEGAL_PORT           = 50;

    private static final String TAG = "VoiceManager";
    private static final int MSG_START_SERVER            = 0;
    private static final int MSG_STOP_SERVER             = 1;
    private static final int MSG_CLIENT_CONNECTION       = 2;
    private static final int MSG_START_STREAMING         = 10;
    private static final int MSG_STOP_STREAMING          = 11;

    // The following constants are internal only
    private static final int MSG_ACCEPT_FAIL             = 20;
    /**
     * Posted by the worker threads, the streaming thread or the poll timer, so that teardown runs
     * in the looper listener rather than on the failing thread.
     */
    private static final int MSG_SIGNAL_CONNECTION_FAIL  = 30;
    private static final int MSG_MEDIA_CONNECTION_FAIL   = 40;
    private static final int MSG_POLL_TIMER_EXPIRING     = 50;
    private static final int MSG_MIC_OPEN_FAILS          = 60;

    /**
     * Frame length passed to the audio generator and the Opus encoder; at 48000 Hz a 20 ms frame
     * holds 960 samples, at 8000 Hz 160.
     */
    private static final int FRAME_DURATION_IN_MS = 20;

    /**
     * PollTask first fires 5000 ms after streaming starts and then every 5000 ms, so the client
     * must send at least one poll in each 5 s window.
     */
    private static final int INTERVAL_OF_POLL_IN_MS = 5000;

    /**
     * Volatile because the server and signal threads read it in their loop conditions while the
     * looper thread changes it.
     */
    private volatile int mState;
    /**
     * Set by handleSetCodecReq on the signal thread and read by the streaming thread; it stays 0
     * until a SetCodec request with a supported codec arrives.
     */
    private int mCodec;
    /**
     * Volatile because the streaming loop polls it; stopStreamingInternal clears it and then joins
     * the thread.
     */
    private volatile boolean mStreaming;
    /**
     * Mute flag and volume level are read once per packet in the streaming loop, so a change
     * applies from the next packet.
     */
    private boolean mMuted;
    private int mVolumeLevel;
    /**
     * Rate in Hz taken from the index table in getSamplingRate, for example index 2 gives 48000.
     */
    private int mSamplingRate;
    /**
     * Port taken from the last SetCodec request and used by the next Start request to open the
     * media channel.
     */
    private int mMediaPort;
    /**
     * Set by CheckVersion; selects the MediaSession that packetizes audio.
     */
    private int mProtocolVersion;

    /**
     * Non-null only while CONNECTED; stopConnectionInternal sets it back to null after its thread
     * ends.
     */
    private SignalChannel mSignalChannel;
    private Transport mTransport;
    private AudioGenerator mAudioGenerator;

    private VoiceListener mListener;
    private MessageLooper mMessageLooper;

    private Thread mServerThread;
    private Thread mSignalThread;
    private Thread mStreamingThread;

    /**
     * A new timer is created for each stream start and cancelled when the stream stops.
     */
    private Timer mPollTimer;

    // TODO: move the heart stuff to PollTask?
    private boolean mHeartIsBeating;

    /**
     * Called synchronously from updateState, on the thread that runs the looper listener, once for
     * each transition.
     */
    public interface VoiceListener {
        void onStateChanged(int state, int error);
    }

    /**
     * Dispatches each posted message to the matching internal method, so starting, stopping and
     * connecting all happen one message at a time.
     */
    class MessageLooperListener implements MessageLooper.MessageLooperListener{

        @Override
        public void onMessage(int what, int arg1, int arg2, int arg3, Object object) {
            switch (what) {
                case MSG_START_SERVER:
                    // List order is fixed by startServer: transport at index 0, audio generator at
                    // index 1.
                    List params = (List) object;
                    startServerInternal((Transport) params.get(0),
                            (AudioGenerator) params.get(1));
                    break;
                case MSG_STOP_SERVER:
                    stopServerInternal(ERROR_NONE);
                    break;
                case MSG_ACCEPT_FAIL:
                    stopServerInternal(ERROR_SOCKET_ACCEPT_ERROR);
                    break;
                case MSG_CLIENT_CONNECTION:
                    // A connection that arrives while not STARTED, for example a second client
                    // while one is CONNECTED, is closed at once, so at most one client is served.
                    if (mState != STATE_STARTED) {
                        ((SignalChannel) object).close();
                        break;
                    }
                    // State must be CONNECTED before the signal thread starts, because
                    // handleRequests loops only while mState == STATE_CONNECTED and would
                    // otherwise exit at once.
                    updateState(STATE_CONNECTED, ERROR_NONE);
                    mSignalChannel = (SignalChannel) object;
                    mSignalThread = new SignalTask();
                    mSignalThread.start();
                    break;
                case MSG_SIGNAL_CONNECTION_FAIL:
                // Both a broken signal channel and a missed poll drop only the client; the server
                // stays listening in STARTED.
                case MSG_POLL_TIMER_EXPIRING:
                    stopConnectionInternal();
                    break;
                case MSG_START_STREAMING:
                    startStreamingInternal((MediaChannel) object);
                    break;
                case MSG_STOP_STREAMING:
                // A failed stream ends, so that the client can start it again.
                case MSG_MEDIA_CONNECTION_FAIL:
                    stopStreamingInternal();
                    break;
                case MSG_MIC_OPEN_FAILS:
                    // Failing to open the mic stops the whole server, not only the stream.
                    stopServerInternal(ERROR_MIC_OPEN_ERROR);
                    break;
            }

            checkRep();
        }
    }

    /**
     * Lists the field and thread invariants each state should hold; STATE_STARTING has none.
     */
    private void checkRep() {
        switch(mState) {
            case STATE_CONNECTED:
                assertTrue(mTransport != null);
                assertTrue(mSignalChannel != null);
                assertTrue(mServerThread.isAlive());
                assertTrue(mSignalThread.isAlive());
                if (mStreaming)
                    assertTrue(mStreamingThread.isAlive());
                break;
            case STATE_STARTED:
                assertTrue(mTransport != null);
                assertTrue(mSignalChannel == null);
                assertTrue(mServerThread.isAlive());
                assertTrue(!mStreaming);
                break;
            case STATE_STOPPED:
                assertTrue(mTransport == null);
                assertTrue(mSignalChannel == null);
                assertTrue(!mStreaming);
                break;
        }
    }

    /**
     * Starts in STOPPED with no transport or signal channel; the looper created here receives
     * every message posted later.
     */
    public VoiceManager(VoiceListener listener) {
        mListener = listener;
        mState = STATE_STOPPED;
        mSignalChannel = null;
        mTransport = null;
        mMessageLooper = new MessageLooper(new MessageLooperListener());
    }

    /**
     * Shuts down only the message looper; server, signal and streaming threads are not stopped
     * here.
     */
    public void destroy() {
        mMessageLooper.destroy();
    }

    public void setMute(boolean on) {
        mMuted = on;
    }

    public void setVolumeLevel(int level) {
        mVolumeLevel = level;
    }

    public int getState() {
        return mState;
    }

    public boolean isStreaming() {
        return mStreaming;
    }

    /**
     * Heartbeat check: a poll at 3 s makes the 5 s tick clear the flag, and if no poll follows by
     * the 10 s tick, MSG_POLL_TIMER_EXPIRING is posted.
     */
    class PollTask extends TimerTask {
        @Override
        public void run() {
            if (!mHeartIsBeating) {
                mMessageLooper.postMessage(MSG_POLL_TIMER_EXPIRING);
            }
            else {
                mHeartIsBeating = false;
            }
        }

    }

    /**
     * An IOException, including one caused when the connection is closed on purpose, posts a
     * failure; if the state is no longer CONNECTED by then, stopConnectionInternal ignores it.
     */
    class SignalTask extends Thread {
        @Override
        public void run() {
            try {
                handleRequests(mSignalChannel);
            } catch (IOException e) {
                Log.e(TAG, e.toString());
                mMessageLooper.postMessage(MSG_SIGNAL_CONNECTION_FAIL);
            }
        }

        /**
         * Blocks in Request.parse for each request and writes exactly one response before reading
         * the next; the state check runs only between requests.
         */
        private void handleRequests(SignalChannel signalChannel) throws IOException{
            InputStream is = signalChannel.getInputStream();
            OutputStream os = signalChannel.getOutputStream();
            while(mState == STATE_CONNECTED) {
                Request req = Request.parse(is);
                Response resp;
                switch(req.getID()) {
                    case Request.V2_CHECK_VERSION_REQ:
                        resp = handleCheckVersionReq((V2CheckVersionReq)req);
                        break;
                    case Request.V2_POLL_REQ:
                        resp = handlePollReq((V2PollReq)req);
                        break;
                    case Request.V2_SET_CODEC_REQ:
                        resp = handleSetCodecReq((V2SetCodecReq)req);
                        break;
                    case Request.V2_START_REQ:
                        resp = handleStartReq((V2StartReq)req);
                        break;
                    case Request.V2_STOP_REQ:
                        resp = handleStopReq((V2StopReq)req);
                        break;
                    case Request.UNKNOWN_REQ:
                        resp = handleUnknownReq((UnknownReq)req);
                        break;
                    default:
                        // Any request ID not matched above gets a generic error response with an
                        // empty message.
                        resp = new ErrorResp(ErrorResp.ERROR_UNKNOWN, "");
                        break;
                }
                resp.write(os);
            }
        }
    }

    /**
     * Keeps accepting while the state is STARTED or CONNECTED and posts each signal channel to the
     * looper, which decides whether to keep or close it.
     */
    class ServerTask implements Runnable {
        @Override
        public void run() {
            try {
                while (mState >= STATE_STARTED) {
                    SignalChannel signalChannel = mTransport.waitForConnection();
                    mMessageLooper.postMessage(MSG_CLIENT_CONNECTION, signalChannel);
                }
            } catch (IOException e) {
                // The listener maps MSG_ACCEPT_FAIL to ERROR_SOCKET_ACCEPT_ERROR itself; if the
                // server already reached STOPPED, stopServerInternal returns early.
                mMessageLooper.postMessage(MSG_ACCEPT_FAIL, ERROR_SOCKET_ACCEPT_ERROR);
            }
        }
    }

    /**
     * Owns the media channel it is given and closes it on every exit path.
     */
    class StreamingThread extends Thread {
        private final MediaChannel mediaChannel;

        public StreamingThread(MediaChannel mediaChannel) {
            this.mediaChannel = mediaChannel;
        }

        @Override
        public void run() {
            // TODO: move the try/catch inside the following while loop?
            if (!mAudioGenerator.open(mSamplingRate, FRAME_DURATION_IN_MS)) {
                // TODO: ask system to open mic in onCreate()
                mediaChannel.close();
                // The mic failure is posted and the channel closed before the encoder is created,
                // so the finally block below does not run for this path.
                mMessageLooper.postMessage(MSG_MIC_OPEN_FAILS);
                return;
            }

            VoiceEncoder encoder = null;
            try {
                // Uses the codec and rate from the last SetCodec request. SetCodec must come
                // first: with mCodec still 0, getEncoder throws and the stream ends as failed.
                encoder = getEncoder(mCodec, mSamplingRate);

                if (!encoder.open())
                    throw new IllegalStateException("Failed to open encoder");

                // Session type follows the protocol version stored by the last CheckVersion
                // request.
                MediaSession session = MediaSessionFactory.makeMediaSession(mProtocolVersion);

                // Runs until stopStreamingInternal clears mStreaming; each pass reads one packet
                // from the audio generator, packetizes it and sends it.
                while(mStreaming) {
                    AudioPacket block = mAudioGenerator.readPacket();
                    byte[] packet = session.packetize(block, encoder, mMuted, mVolumeLevel);
                    mediaChannel.writePacket(packet, 0, packet.length);
                }
            } catch (IOException | RuntimeException e) {
                // A failure is reported only while the stream is still wanted; errors during a
                // deliberate stop, when mStreaming is already false, are only logged.
                if (mStreaming)
                    mMessageLooper.postMessage(MSG_MEDIA_CONNECTION_FAIL);
                Log.e(TAG, e.toString());
            } finally {
                // TODO: do the cleanup outside of the thread
                if (encoder != null)
                    encoder.close();
                // Encoder, audio generator and media channel are released here whether the loop
                // ended normally or by an exception.
                mAudioGenerator.close();
                mediaChannel.close();
            }
        }
    }

    /**
     * Packs both arguments into a list and posts them; the server is started later by the looper
     * listener.
     */
    public void startServer(Transport transport, AudioGenerator audioGen) {
        List args = new ArrayList();
        args.add(transport);
        args.add(audioGen);
        mMessageLooper.postMessage(MSG_START_SERVER, args);
    }

    public void stopServer() {
        mMessageLooper.postMessage(VoiceManager.MSG_STOP_SERVER);
    }

    private void startServerInternal(Transport transport, AudioGenerator audioGen) {
        // Because STATE_STARTING is 1, any state other than STOPPED rejects the start.
        if (mState >= STATE_STARTING) {
            Log.e(TAG, "Cannot start. Current state: " + mState);
            return;
        }

        // Listeners see STARTING first; each failure of transport.open moves back to STOPPED with
        // its own code, for example IllegalArgumentException gives ERROR_ILLEGAL_PORT (50).
        updateState(STATE_STARTING, ERROR_NONE);

        try {
            transport.open();
        } catch(IllegalArgumentException e) {
            updateState(STATE_STOPPED, ERROR_ILLEGAL_PORT);
        } catch(BluetoothOffException e) {
            updateState(STATE_STOPPED, ERROR_BLUETOOTH_OFF);
        } catch(WifiOffException e) {
            updateState(STATE_STOPPED, ERROR_WIFI_OFF);
        } catch (IOException e) {
            updateState(STATE_STOPPED, ERROR_SOCKET_CREATE_ERROR);
        }

        // Every catch above sets STOPPED, so this check ends the start after any failure.
        if (mState == STATE_STOPPED)
            return;

        // Fields are set and STARTED reported before the server thread starts, since ServerTask
        // reads mTransport and loops only while mState >= STATE_STARTED.
        mTransport = transport;
        mAudioGenerator = audioGen;
        updateState(STATE_STARTED, ERROR_NONE);
        mServerThread = new Thread(new ServerTask());
        mServerThread.start();
    }

    /**
     * Drops any client (which also stops streaming), marks STOPPED so the accept loop ends, closes
     * the transport, joins the server thread and only then clears mTransport.
     */
    private void stopServerInternal(int error) {
        if (mState < STATE_STARTED)
            return;

        if (mState == STATE_CONNECTED)
            stopConnectionInternal();

        updateState(STATE_STOPPED, error);
        mTransport.close();
        try {
            mServerThread.join();
        } catch (InterruptedException e) {
            // If it is interrupted ...
        }
        mTransport = null;
    }

    /**
     * State is stored before the listener is called, so a listener calling getState sees the new
     * value.
     */
    private void updateState(int state, int error) {
        mState = state;
        mListener.onStateChanged(state, error);
    }

    /**
     * Stops streaming first, then sets STARTED so the signal loop condition fails, closes the
     * channel and waits for the signal thread.
     */
    private void stopConnectionInternal() {
        if (mState != STATE_CONNECTED)
            return;

        if (mStreaming)
            stopStreamingInternal();

        updateState(STATE_STARTED, ERROR_NONE);
        mSignalChannel.close();
        try {
            mSignalThread.join();
        } catch (InterruptedException e) {
            // If it is interrupted ...
        }
        mSignalChannel = null;
    }

    /**
     * Always returns true; the listener ignores the result.
     */
    private boolean startStreamingInternal(MediaChannel mediaChannel) {
        // A second start while streaming keeps the running stream, and the new media channel is
        // closed unused.
        if (mStreaming) {
            mediaChannel.close();
            return true;
        }

        // Set before the thread starts because the streaming loop runs only while this flag is
        // true.
        mStreaming = true;
        mStreamingThread = new StreamingThread(mediaChannel);
        mStreamingThread.setPriority(Thread.MAX_PRIORITY);
        mStreamingThread.start();

        // The heartbeat timer runs only during streaming; it is cancelled in
        // stopStreamingInternal.
        mPollTimer = new Timer();
        mPollTimer.schedule(new PollTask(), INTERVAL_OF_POLL_IN_MS, INTERVAL_OF_POLL_IN_MS);

        return true;
    }

    /**
     * Clearing the flag lets the streaming thread finish its current packet and cleanup; joining
     * waits for that before the timer is cancelled.
     */
    private void stopStreamingInternal() {
        if (mStreaming) {

            mStreaming = false;
            try {
                mStreamingThread.join();
            } catch(InterruptedException e) {
                // just ignore it
            }

            mPollTimer.cancel();
        }
    }

    /**
     * Only marks a beat; the timer schedule itself is unchanged.
     */
    private void resetPollTimer() {
        mHeartIsBeating = true;
    }

    private ErrorResp handleUnknownReq(UnknownReq req) {
        return new ErrorResp(ErrorResp.ERROR_UNKNOWN, "Unknown req: " + req.getActualReqID());
    }

    /**
     * Stores the version even when it is rejected, so a later stream still uses it to pick the
     * media session.
     */
    private Response handleCheckVersionReq(V2CheckVersionReq req) {
        mProtocolVersion = req.getProtocolVersion();

        // Only protocol version 2 and later are supported
        int status = (mProtocolVersion >= 2) ? Response.V2_RESULT_SUCCESS
                : Response.V2_RESULT_PROTOCOL_NOT_SUPPORTED;
        return new V2CheckVersionResp(status, 4);
    }

    /**
     * mCodec is stored before the rate is checked, so a valid codec with an invalid rate changes
     * mCodec but leaves rate and port as before.
     */
    private Response handleSetCodecReq(V2SetCodecReq req) {

        // 2: Opus, 100: uncompressed
        if (req.getAlgorithm() != Request.CODEC_OPUS && req.getAlgorithm() != Request.CODEC_NULL) {
            return new V2SetCodecResp(Response.V2_RESULT_CODEC_NOT_SUPPORTED);
        }
        else {
            mCodec = req.getAlgorithm();
        }

        int rate = req.getRate();
        try {
            mSamplingRate = getSamplingRate(rate);
        }
        catch(IllegalArgumentException e) {
            return new V2SetCodecResp(Response.V2_RESULT_RATE_NOT_SUPPORTED);
        }

        // Port is stored only when both codec and rate are accepted.
        mMediaPort =  req.getUdpPort();

        return new V2SetCodecResp(Response.V2_RESULT_SUCCESS);
    }

    /**
     * Opens the media channel on the signal thread and hands it to the looper; success means the
     * channel opened, not that streaming has begun.
     */
    private Response handleStartReq(V2StartReq req) {
        MediaChannel mediaChannel;
        try {
            mediaChannel = mSignalChannel.getMediaChannel(mMediaPort);
        } catch (IOException e) {
            return new V2StartResp(Response.V2_RESULT_FAIL_TO_START);
        }

        mMessageLooper.postMessage(MSG_START_STREAMING, mediaChannel);

        return new V2StartResp(Response.V2_RESULT_SUCCESS);
    }

    /**
     * Replies success even when nothing is streaming; stopStreamingInternal does nothing in that
     * case.
     */
    private Response handleStopReq(V2StopReq req) {
        mMessageLooper.postMessage(MSG_STOP_STREAMING);
        return new V2StopResp(Response.V2_RESULT_SUCCESS);
    }

    /**
     * Records the heartbeat for PollTask and answers with an empty response.
     */
    private Response handlePollReq(V2PollReq req) {
        resetPollTimer();
        return new EmptyResponse();
    }

    /**
     * Rate is an index, not Hz: 0 gives 8000, 1 gives 16000, 2 gives 48000, and 3 throws, which
     * handleSetCodecReq turns into RATE_NOT_SUPPORTED.
     */
    private int getSamplingRate(int rate) {
        int s[] = new int[]{ 8000, 16000, 48000 };
        if (rate < 0 || rate >= s.length)
            throw new IllegalArgumentException("Invalid index: " + rate);
        else
            return s[rate];
    }

    /**
     * The default case throws IllegalArgumentException, which the streaming thread catches as a
     * RuntimeException and reports as a media failure.
     */
    private VoiceEncoder getEncoder(int codec, int rate) {
        switch(codec) {
            case Request.CODEC_OPUS:
                return new OpusEncoder(rate, 1, FRAME_DURATION_IN_MS);
            case Request.CODEC_NULL:
                return new NullEncoder();
            default:
                throw new IllegalArgumentException("Unknown codec: " + codec);
        }
    }

    private void assertTrue(boolean cond) {
    }

}
