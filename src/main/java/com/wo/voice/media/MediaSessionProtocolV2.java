package com.wo.voice.media;

import com.wo.voice.audio.AudioPacket;
import com.wo.voice.audio.VoiceEncoder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class MediaSessionProtocolV2 implements MediaSession {
	private static final String TAG = "MediaSessionProtocolV2";

	@Override
	public byte[] packetize(AudioPacket packet, VoiceEncoder codec,
			boolean mute, int volume) {
		//get PCM data
		if(mute) {
			// Mute zeroes the samples in place; otherwise the volume change is applied to the
			// packet itself before encoding.
			packet.fill(0);
		} else {
			packet.adjustVolume(volume);
		}
		
		//encode it
		short[] pcm = packet.getSamples();
		// PCM needs 2 bytes a sample: 20 ms at 48 kHz take 1920 bytes.
		byte[] outputFrame = new byte[Math.max(1024, pcm.length * 2)];
		int outputLength = codec.encode(pcm, 0, pcm.length, outputFrame, 0);
		
		//prepend the sequence number and the frame length
		ByteArrayOutputStream bos = new ByteArrayOutputStream(6 + outputLength);
		DataOutputStream dos = new DataOutputStream(bos);
		
		try {
			dos.writeInt(packet.getSequence());
			dos.writeShort(outputLength);
			dos.write(outputFrame, 0, outputLength);
			dos.flush();
		} catch(IOException e) {
			// Writes go to a ByteArrayOutputStream, which does not throw IOException.
			throw new AssertionError("We should not be here!");
		}

		return bos.toByteArray();
	}

}
