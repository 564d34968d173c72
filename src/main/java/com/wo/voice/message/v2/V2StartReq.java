package com.wo.voice.message.v2;

import com.wo.voice.message.Request;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/*
 *  V2 Start Request
 *  +-------+-------+-------+-------+-------+-------+-------+-------+
 *  | ID                                                            |
 *  +-------+-------+-------+-------+-------+-------+-------+-------+
 *  |                       Body Length                             |
 *  +-------+-------+-------+-------+-------+-------+-------+-------+
 *  Body Length Field = 0 byte
 */
public class V2StartReq extends Request {
    @Override
    public void read(InputStream stream) throws IOException {
        DataInputStream dis = new DataInputStream(stream);

        // Start has no body, but the announced length is still read and skipped so the stream
        // ends past this message.
        int length = dis.readInt();
        dis.skipBytes(length);	// length = 0
    }

    @Override
    public int getID() {
        return V2_START_REQ;
    }

    @Override
    public int getLength() {
        return 0;
    }
}
