/*
 * Frames one audio packet for protocol 4 without changing its samples: mute becomes volume 0,
 * which is sent in the header. The 11-byte header holds the byte 4, a zero byte, a 16-bit length,
 * a 16-bit sequence, a 32-bit timestamp and the volume byte.
 */
package com.wo.voice.media;

import com.wo.voice.audio.AudioPacket;
import com.wo.voice.audio.VoiceEncoder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class MediaSessionProtocolV4 implements MediaSession {

    private static final String TAG = "MediaSessionProtocolV4";

    @Override
    public byte[] packetize(AudioPacket packet, VoiceEncoder codec, boolean mute, int volume) {
        // a muted packet carries volume 0
        if (mute) {
            volume = 0;
        }

        // encode it
        short[] pcm = packet.getSamples();
        // PCM needs 2 bytes a sample: 20 ms at 48 kHz take 1920 bytes.
        byte[] outputFrame = new byte[Math.max(1024, pcm.length * 2)];
        int outputLength = codec.encode(pcm, 0, pcm.length, outputFrame, 0);
        ByteArrayOutputStream bos = new ByteArrayOutputStream(11 + outputLength);
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeByte(4);
            dos.writeByte(0);
            // Counts the bytes after this field: 2 for sequence, 4 for timestamp, 1 for volume,
            // plus the encoded frame, so 60 encoded bytes give 67 here and a 71-byte packet.
            dos.writeShort(outputLength + 7);
            dos.writeShort(packet.getSequence());
            dos.writeInt(packet.getTimeStamp());
            dos.writeByte(volume);
            dos.write(outputFrame, 0, outputLength);
            dos.flush();
        } catch (IOException e) {
            throw new AssertionError("It has never been expected!");
        }
        return bos.toByteArray();
    }

}
