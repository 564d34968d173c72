/*
 * Parses the v2 codec setup request. After the 4-byte body length come one byte for codec type,
 * one byte for rate and a 4-byte big-endian UDP port, six bytes in all. Extra body bytes are
 * skipped, and getLength always reports 6, not the length that was read.
 */
package com.wo.voice.message.v2;

import com.wo.voice.message.Request;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/*
 *  SetCodecRequest
 *  +-------+-------+-------+-------+-------+-------+-------+-------+
 *  | ID                                                            |
 *  +-------+-------+-------+-------+-------+-------+-------+-------+
 *  |                       Body Length                             |
 *  +-------+-------+-------+-------+-------+-------+-------+-------+
 *  | Codec Type    | Hz                                            |
 *  +-------+-------+-------+-------+-------+-------+-------+-------+
 *  | UDP Port                                                      |
 *  +-------+-------+-------+-------+-------+-------+-------+-------+
 *  Body Length Field = 6 byte
 */
public class V2SetCodecReq extends Request {

    private int algorithm;
    private int rate;
    private int port;

    @Override
    public void read(InputStream stream) throws IOException {
        DataInputStream dis = new DataInputStream(stream);

        int length = dis.readInt();
        // Fewer than 6 bytes cannot hold the two codec bytes plus the 4-byte port.
        if (length < 6) {
            throw new IOException("Invalid request - too short.");
        }

        algorithm = dis.readByte();
        rate = dis.readByte();
        // readInt reads the port big-endian, so the bytes 00 00 1F 90 give 8080.
        port = dis.readInt();

        dis.skipBytes(length - 6);
    }

    public int getAlgorithm() {
        return algorithm;
    }

    public int getRate() {
        return rate;
    }

    public int getUdpPort() {
        return port;
    }

    @Override
    public int getID() {
        return V2_SET_CODEC_REQ;
    }

    @Override
    public int getLength() {
        return 6;
    }
}
