/*
 * Writes the v2 reply to a version check: a header declaring a 2-byte body, then the result code
 * byte and the protocol version byte. Each byte is taken from the low 8 bits of its int. The
 * output is flushed so the reply leaves without waiting for more data.
 */
package com.wo.voice.message.v2;

import com.wo.voice.message.Response;

import java.io.IOException;
import java.io.OutputStream;

/*
 *  REP_CHECK_VERSION
 *  +-------+-------+-------+-------+-------+-------+-------+-------+
 *  | ID                                                            |
 *  +-------+-------+-------+-------+-------+-------+-------+-------+
 *  |                       Body Length                             |
 *  +-------+-------+-------+-------+-------+-------+-------+-------+
 *  | Resp  | Code  |                                               |
 *  +-------+-------+-------+-------+-------+-------+-------+-------+
 *  | Server  Version                                               |
 *  +-------+-------+-------+-------+-------+-------+-------+-------+
 *  Body Length Field = 2 byte
 */
public class V2CheckVersionResp extends Response {

    private int result;
    private int protocolVersion;

    public V2CheckVersionResp(int result, int protocolVersion) {
        this.result = result;
        this.protocolVersion = protocolVersion;
    }

    @Override
    public void write(OutputStream stream) throws IOException {
        // put header & write it out
        writeHeader(stream, V2_CHECK_VERSION_RESP, 2);
        stream.write(result);
        // This byte ends the two-byte body that the header declares, so adding a field also means
        // changing that length.
        stream.write(protocolVersion);
        stream.flush();
    }
}
