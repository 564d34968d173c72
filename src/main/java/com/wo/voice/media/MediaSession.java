package com.wo.voice.media;

import com.wo.voice.audio.AudioPacket;
import com.wo.voice.audio.VoiceEncoder;

/**
 * Turns one audio packet into the bytes of one media frame; the byte layout depends on the
 * protocol version.
 */
public interface MediaSession {
	
	/**
	 * Packetize an audio packet.
	 * 
	 * @param packet
	 * @param codec the encoder used for the audio samples
	 * @return the packetized structure
	 */
	public byte[] packetize(AudioPacket packet, VoiceEncoder codec, boolean mute, int volume);
}
