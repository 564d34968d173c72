/*
 * Writes the v2 reply to a codec setup: a header declaring a 1-byte body, then the result code,
 * then a flush. OutputStream.write keeps only the low byte, so a result of 0x1FF would go out as
 * 0xFF.
 */
package com.wo.voice.message.v2;

import com.wo.voice.message.Response;

import java.io.IOException;
import java.io.OutputStream;

/*
 * REP_SET_CODEC
 * +-------+-------+-------+-------+-------+-------+-------+-------+
 * | ID                                                            |
 * +-------+-------+-------+-------+-------+-------+-------+-------+
 * |                        Body Length (1)                        |
 * +-------+-------+-------+-------+-------+-------+-------+-------+
 * | Resp Code     |
 * +-------+-------+
 */
public class V2SetCodecResp extends Response {

    private int result;

    public V2SetCodecResp(int result) {
        this.result = result;
    }

    @Override
    public void write(OutputStream stream) throws IOException {
        // put header & write it out
        writeHeader(stream, V2_SET_CODEC_RESP, 1);
        stream.write(result);
        stream.flush();
    }
}
