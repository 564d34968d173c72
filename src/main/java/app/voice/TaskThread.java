/*
 * Runs one of four jobs on payload, chosen by mode, and payload must have the type that job
 * expects. Mode 1 drains a MessageLooper's queue into its ServiceHandler until a message with what
 * -1 arrives. Mode 0 runs a VoiceSession's request/response control loop over its connection. Mode
 * 2 requests a fixed ping URL built from a map of query parameters and logs failures. Any other
 * mode passes a String payload to PayloadSender.
 */
package app.voice;

import handler.ServiceHandler;
import queue.QueuedMessage;
import protocol.AckResponse;
import protocol.ErrorResponse;
import protocol.Message;
import protocol.UnknownMessage;
import looper.MessageLooper;
import flags.FlagMessage;
import commands.CodecRequest;
import commands.ConfigRequest;
import commands.OpenChannelRequest;
import commands.PingRequest;
import commands.ResultResponse;
import commands.StatusResponse;
import commands.StopRequest;
import app.transport.Connection;
import app.transport.SendChannel;
import dispatch.PayloadSender;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public final class TaskThread extends Thread {

    public final Object payload;
    public final int mode;

    public TaskThread(Object session, int mode) {
        this.mode = mode;
        payload = session;
    }

    /**
     * Runs the control loop: it reads one type byte, builds the matching message, lets it read its
     * own body, updates the session, and writes exactly one response per request. It loops only
     * while the session state is 3, checked before each read, so a state change takes effect once
     * the current read returns. I/O failures on the streams propagate to run.
     */
    public void runVoiceLoop(Connection conn) throws IOException {
        Message response;
        Message request;
        VoiceSession session;

        InputStream inStream = conn.getInputStream2();
        OutputStream outStream = conn.getOutputStream2();


        for (;;) {
            session = (VoiceSession) payload;

            if (session.state != 3) break;

            // read returns -1 at end of stream; like any unlisted byte, that value ends up in an
            // UnknownMessage.
            int type = inStream.read();

            // Bytes 1, 2 and 3 map to FlagMessage 1 to 3, and byte 10 maps to FlagMessage(0).
            switch (type) {

                case 1:
                    request = new FlagMessage(1);
                    break;

                case 2:
                    request = new FlagMessage(2);
                    break;

                case 3:
                    request = new FlagMessage(3);
                    break;

                case 10:
                    request = new FlagMessage(0);
                    break;

                case 101:
                    request = new ConfigRequest();
                    break;

                case 102:
                    request = new CodecRequest();
                    break;

                case 103:
                    request = new OpenChannelRequest();
                    break;

                case 104:
                    request = new StopRequest();
                    break;

                case 105:
                    request = new PingRequest();
                    break;

                default:
                    request = new UnknownMessage();
                    ((UnknownMessage)request).type = type;
                    break;
            }

            request.readFrom(inStream);

            // Dispatch uses the message's reported type rather than the raw byte; types without a
            // case below get an ErrorResponse with empty text.
            switch (request.getType()) {
                case 0: {
                    // Echoes the raw byte that was read. For example, byte 7 yields "Unknown req:
                    // 7".
                    int unknownType = ((UnknownMessage)request).type;
                    StringBuilder sb = new StringBuilder("Unknown req: ");
                    sb.append(unknownType);
                    response = new ErrorResponse(sb.toString());
                    break;
                }
                case 101: {
                    ConfigRequest configReq = (ConfigRequest) request;
                    // The version is stored even when rejected. AudioCaptureThread later picks its
                    // frame processor from it. Example: version 1 replies with status 10, and
                    // processorType becomes 1.
                    session.processorType = configReq.version;

                    StatusResponse acceptResponse = new StatusResponse();
                    if (session.processorType >= 2) {
                        acceptResponse.status = 0;
                    } else {
                        acceptResponse.status = 10;
                    }
                    acceptResponse.kind = 4;
                    response = acceptResponse;
                    break;
                }
                case 102: {
                    CodecRequest codecReq = (CodecRequest) request;
                    int codec = codecReq.codec;

                    // Only codecs 2 and 100, the two AudioCaptureThread can build, are accepted;
                    // any other codec gets result 12 and leaves the session unchanged.
                    if (codec != 2 && codec != 100) {
                        response = new ResultResponse(12, 0);
                        break;
                    }
                    // session.codec is already updated here, before the rate index is checked.
                    session.codec = codec;
                    // Index 0, 1 or 2 selects 8000, 16000 or 48000. For example, index 1 gives
                    // 16000. Any other index gets result 13, and sampleRate and frameSize are left
                    // unchanged.
                    int rateIndex = codecReq.sampleRateIndex;
                    try {
                        int[] sampleRates = {8000, 16000, 48000};
                        if (rateIndex < 0 || rateIndex >= 3) {
                            throw new IllegalArgumentException("Invalid index: " + rateIndex);
                        }
                        session.sampleRate = sampleRates[rateIndex];
                    } catch (IllegalArgumentException e) {
                        response = new ResultResponse(13, 0);
                        break;
                    }
                    // frameSize is stored for the open-channel request, which passes it to
                    // openSendChannel.
                    session.frameSize = codecReq.frameSize;
                    response = new ResultResponse(0, 0);
                    break;
                }
                case 103: {
                    OpenChannelRequest openRequest = (OpenChannelRequest) request;
                    SendChannel sendChannel;
                    try {
                        // If opening the send channel fails, the reply is result 14 and nothing is
                        // posted.
                        sendChannel = session.socket.openSendChannel(session.frameSize);
                    } catch (IOException e) {
                        response = new ResultResponse(14, 1);
                        break;
                    }
                    (session.messageQueue).post(10, 0, sendChannel);
                    // Before replying, the new channel is handed to the session's message queue
                    // with what 10.
                    response = new ResultResponse(0, 1);
                    break;
                }
                case 104: {

                    StopRequest stopRequest = (StopRequest) request;
                    // The stop is not carried out here; what 11 is posted to the message queue,
                    // and the reply goes out at once.
                    session.messageQueue.postEmpty(11);

                    ResultResponse stopResponse = new ResultResponse();
                    stopResponse.kind = 0;
                    response = stopResponse;
                    break;
                }
                case 105: {
                    PingRequest pingRequest = (PingRequest) request;
                    response = new AckResponse();
                    break;
                }
                default:
                    response = new ErrorResponse("");
                    break;
            }
            // Every request, including unknown ones and failures, gets exactly one response.
            response.writeTo(outStream);
        }
    }

    @Override
    public final void run() {
        MessageLooper looper;
        VoiceSession session;
        int nextCheck;
        Connection conn;
        switch (mode) {
            case 1:
                looper = (MessageLooper) payload;
                nextCheck = 0;
                // Only a what of -1 ends the loop; an InterruptedException is logged, and the
                // thread goes back to take.
                while (nextCheck == 0) {
                    try {
                        QueuedMessage msg = (QueuedMessage) ((LinkedBlockingQueue) looper.queue).take();

                        int what = msg.what;
                        if (what == -1) {
                            nextCheck = 1;
                            continue;
                        }
                        ((ServiceHandler) looper.handler).handleMessage(what, msg.obj);
                    } catch (InterruptedException e) {
                        Log.e("MEssageLooper", "InterruptedException!");
                    }
                }
                break;
            case 0:
                session = (VoiceSession) payload;

                 try {
                    conn = session.socket;
                    runVoiceLoop(conn);
                } catch (IOException e) {
                    // Any IOException escaping the control loop ends this thread and is reported
                    // to the session queue as what 30.
                    session.messageQueue.postEmpty(30);
                }
                break;
            case 2:

                // Each payload entry becomes a query parameter; values are cast to String.
                android.net.Uri.Builder uriBuilder = Uri.parse("https://pagead2.googlesyndication.com/pagead/gen_204?id=gmob-apps").buildUpon();
                Map<String,String> params = (Map<String, String>) payload;
                 for (String paramName : params.keySet()) {
                    uriBuilder.appendQueryParameter(paramName, (String)params.get(paramName));
                }
                 String segment = uriBuilder.build().toString();
                try {
                    HttpURLConnection urlConnection = (HttpURLConnection) new URL(segment).openConnection();
                    try {
                         int i= urlConnection.getResponseCode();
                         // A response code outside 200 to 299 is only logged, and the connection
                         // is disconnected on both the normal and the failing path.
                         if (i < 200 || i >= 300) {
                             // The capacity is only a size hint for the builder; it does not limit
                             // the message.
                             StringBuilder stringBuilder = new StringBuilder(65 + String.valueOf(segment).length());
                             stringBuilder.append("Received non-success response code ");
                             stringBuilder.append(i);
                             stringBuilder.append(" from pinging URL: ");
                             stringBuilder.append(segment);
                             Log.w("HttpUrlPinger", stringBuilder.toString());
                         }
                         urlConnection.disconnect();
                    } catch (Throwable th) {
                         urlConnection.disconnect();
                         throw th;
                    }
                } catch (IndexOutOfBoundsException e4) {
                    String message = e4.getMessage();
                    StringBuilder stringBuilder = new StringBuilder(((32 + String.valueOf(segment).length()) + String.valueOf(message).length()));
                    stringBuilder.append("Error while parsing ping URL: ");
                    stringBuilder.append(segment);
                    stringBuilder.append(". ");
                    stringBuilder.append(message);
                    Log.w("HttpUrlPinger", stringBuilder.toString(), e4);
                } catch (IOException | RuntimeException e4) {
                    String message = e4.getMessage();
                    StringBuilder stringBuilder = new StringBuilder(((27 + String.valueOf(segment).length()) + String.valueOf(message).length()));
                    stringBuilder.append("Error while pinging URL: ");
                    stringBuilder.append(segment);
                    stringBuilder.append(". ");
                    stringBuilder.append(message);
                    Log.w("HttpUrlPinger", stringBuilder.toString(), e4);
                }
                break;
            default:
                // Every other mode expects payload to be a String.
                new PayloadSender(null).send((String) payload);
                break;
        }
    }
};
