/*
 * Reads the v2 poll request, whose body is empty. It reads the 4-byte body length and skips that
 * many bytes, so a poll with an unexpected payload still leaves the stream at the next message.
 * getLength reports 0 whatever was read.
 */
package com.wo.voice.message.v2;

import com.wo.voice.message.Request;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/*
 *  Poll Request
 *  +-------+-------+-------+-------+-------+-------+-------+-------+
 *  | ID                                                            |
 *  +-------+-------+-------+-------+-------+-------+-------+-------+
 *  |                       Body Length                             |
 *  +-------+-------+-------+-------+-------+-------+-------+-------+
 *  Body Length Field = 0 byte
 */
public class V2PollReq extends Request {
    @Override
    public void read(InputStream stream) throws IOException {
        DataInputStream dis = new DataInputStream(stream);

        int length = dis.readInt();
        dis.skipBytes(length);	// length = 0
    }

    @Override
    public int getID() {
        return V2_POLL_REQ;
    }

    @Override
    public int getLength() {
        return 0;
    }
}
