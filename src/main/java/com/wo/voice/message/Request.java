/*
 * Decodes one incoming request: parse reads a single id byte, picks the matching legacy or V2
 * subclass, and hands the same stream to that object's read to consume its body. Any other id,
 * including -1 at end of stream, becomes an UnknownReq holding the raw id. The codec and
 * sample-rate constants are shared values not used in this file.
 */
package com.wo.voice.message;

import com.wo.voice.message.legacy.PollReq;
import com.wo.voice.message.legacy.PrepareReq;
import com.wo.voice.message.legacy.StartReq;
import com.wo.voice.message.legacy.StopReq;
import com.wo.voice.message.v2.V2CheckVersionReq;
import com.wo.voice.message.v2.V2PollReq;
import com.wo.voice.message.v2.V2SetCodecReq;
import com.wo.voice.message.v2.V2StartReq;
import com.wo.voice.message.v2.V2StopReq;

import java.io.IOException;
import java.io.InputStream;

public abstract class Request extends Message {
	public static final int UNKNOWN_REQ = 0;
	public static final int PREPARE_REQ = 1;
	public static final int START_REQ = 2;
	public static final int STOP_REQ = 3;
	public static final int POLL_REQ = 10;
	
	public static final int V2_CHECK_VERSION_REQ = 101;
	public static final int V2_SET_CODEC_REQ = 102;
	public static final int V2_START_REQ = 103;
	public static final int V2_STOP_REQ = 104;
	public static final int V2_POLL_REQ = 105;
	
	public static final int CODEC_GSM0710 = 0;
	public static final int CODEC_SPEEX = 1;
	public static final int CODEC_OPUS = 2;
	public static final int CODEC_RTP = 3;
	public static final int CODEC_NULL = 100;

	public static final int SAMPLE_RATE_8K_INDEX = 0;
	public static final int SAMPLE_RATE_16K_INDEX = 1;
	public static final int SAMPLE_RATE_48K_INDEX = 2;
	
	public abstract void read(InputStream is) throws IOException;
		
	public static Request parse(InputStream is) throws IOException {
		// InputStream.read returns one byte as 0 to 255, or -1 at end of stream, so every id not
		// listed below is unknown.
		int reqID = is.read();
		
		Request req;
		switch(reqID) {
			case PREPARE_REQ: req = new PrepareReq(); break;
			case START_REQ:	  req = new StartReq();   break;
			case STOP_REQ:	  req = new StopReq();    break;
			case POLL_REQ:	  req = new PollReq();    break;
			
			case V2_CHECK_VERSION_REQ: req = new V2CheckVersionReq(); break;
			case V2_SET_CODEC_REQ: req = new V2SetCodecReq(); break;
			case V2_START_REQ: req = new V2StartReq(); break;
			case V2_STOP_REQ: req = new V2StopReq(); break;
			case V2_POLL_REQ: req = new V2PollReq(); break;
			
			default:
				req = new UnknownReq(reqID);
		}
		// Runs for every branch, so each request type, unknown ones included, consumes its own
		// body from the stream.
		req.read(is);
		
		return req;
	}

	public abstract int getID();
	
	public abstract int getLength();

}
