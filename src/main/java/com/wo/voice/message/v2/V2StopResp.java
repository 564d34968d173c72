/*
 * Writes the v2 reply to a stop request: a header declaring a 1-byte body, then the result code,
 * then a flush. Only the low 8 bits of the result reach the stream, so the result must fit in one
 * byte to arrive unchanged.
 */
package com.wo.voice.message.v2;

import com.wo.voice.message.Response;

import java.io.IOException;
import java.io.OutputStream;

/*
 * REP_STOP
 * +-------+-------+-------+-------+-------+-------+-------+-------+
 * | ID                                                            |
 * +-------+-------+-------+-------+-------+-------+-------+-------+
 * |                        Body Length (1)                        |
 * +-------+-------+-------+-------+-------+-------+-------+-------+
 * | Resp Code     |
 * +-------+-------+
 */
public class V2StopResp extends Response {

    private int result;

    public V2StopResp(int result) {
        this.result = result;
    }

    @Override
    public void write(OutputStream stream) throws IOException {
        // put header & write it out
        writeHeader(stream, V2_STOP_RESP, 1);
        stream.write(result);
        stream.flush();
    }
}
