/*
 * Parses the v2 version check a client sends. After the 4-byte body length come six single bytes:
 * protocol version, client major and minor version, OS type, and OS major and minor version. Body
 * bytes past the sixth are skipped, and getLength reports the length that was read.
 */
package com.wo.voice.message.v2;

import com.wo.voice.message.Request;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/*
 *  V2CheckVersionReq
 *  +-------+-------+-------+-------+-------+-------+-------+-------+
 *  | ID                                                            |
 *  +-------+-------+-------+-------+-------+-------+-------+-------+
 *  |                       Body Length                             |
 *  +-------+-------+-------+-------+-------+-------+-------+-------+
 *  Body Length Field = 6 byte
 */
public class V2CheckVersionReq extends Request {

    public static final int OS_TYPE_WINDOWS = 0;
    public static final int OS_TYPE_MACOS = 1;

    private int protocolVersion;
    private int clientMajorVersion;
    private int clientMinorVersion;
    private int osType;
    private int osMajorVersion;
    private int osMinorVersion;

    /**
     * Holds the body length as read from the stream, so it can exceed 6 when the client sends
     * extra bytes.
     */
    private int length;

    @Override
    public int getLength() {
        return length;
    }

    @Override
    public void read(InputStream stream) throws IOException {
        DataInputStream dis = new DataInputStream(stream);

        length = dis.readInt();
        if (length < 6) {
            throw new IOException("Invalid request - too short.");
        }
        protocolVersion = dis.readByte();
        clientMajorVersion = dis.readByte();
        clientMinorVersion = dis.readByte();
        osType = dis.readByte();
        osMajorVersion = dis.readByte();
        osMinorVersion = dis.readByte();

        dis.skipBytes(length - 6);
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public int getClientVersion() {
        // Puts major in the high byte and minor in the low byte, so major 2 and minor 5 give
        // 0x0205, which is 517.
        return (clientMajorVersion << 8) | clientMinorVersion;
    }

    public int getOsType() {
        return osType;
    }

    public int getOsVersion() {
        // Uses the same packing as getClientVersion, so OS version 10.1 gives 0x0A01.
        return (osMajorVersion << 8) | osMinorVersion;
    }

    @Override
    public int getID() {
        return V2_CHECK_VERSION_REQ;
    }
}
