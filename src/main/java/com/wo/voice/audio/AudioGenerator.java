/*
 * Packet source lifecycle: open with a sampling rate and packet length in milliseconds, read
 * packets, then close.
 */
package com.wo.voice.audio;

public interface AudioGenerator {
	boolean open(int samplingRate, int packetDuration);
	void close();
	AudioPacket readPacket() throws IllegalStateException;
}
