/*
 * Frames one audio packet for protocol 3: mute or volume is applied through the packet, its
 * samples are encoded, and the result gets a 6-byte header of XOR checksum, a zero byte, a 16-bit
 * sequence and a 16-bit encoded length.
 */
package com.wo.voice.media;

import com.wo.voice.audio.AudioPacket;
import com.wo.voice.audio.VoiceEncoder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class MediaSessionProtocolV3 implements MediaSession {

    private static final String TAG = "MediaSessionProtocolV3";

    @Override
    public byte[] packetize(AudioPacket packet, VoiceEncoder codec, boolean mute, int volume) {
        // get PCM data and adjust volume
        if (mute) {
            packet.fill(0);
        } else {
            packet.adjustVolume(volume);
        }

        // encode it
        short[] pcm = packet.getSamples();
        // PCM needs 2 bytes a sample: 20 ms at 48 kHz take 1920 bytes.
        byte[] outputFrame = new byte[Math.max(1024, pcm.length * 2)];
        int outputLength = codec.encode(pcm, 0, pcm.length, outputFrame, 0);

        // prepend checksum, sequence number and frame length
        ByteArrayOutputStream bos = new ByteArrayOutputStream(6 + outputLength);
        DataOutputStream dos = new DataOutputStream(bos);

        try {
            // get checksum
            byte sum = 0;
            // XOR over the encoded bytes only; for example 0x12 then 0x34 gives 0x26.
            for (int i = 0; i < outputLength; i++) {
                sum ^= outputFrame[i];
            }
            dos.writeByte(sum);

            dos.writeByte(0);

            // Only the low 16 bits of the sequence go out, so 70000 is sent as 4464.
            dos.writeShort(packet.getSequence());
            dos.writeShort(outputLength);
            dos.write(outputFrame, 0, outputLength);
            dos.flush();
        } catch (IOException e) {
            // Writes into a ByteArrayOutputStream do not throw IOException.
            throw new AssertionError("We should not be here!");
        }

        return bos.toByteArray();
    }

}
