package com.wo.voice2.audio;

import unnamed.AudioEncoder;

/**
 * Opus encoder. See {@code codec-o} native library.
 */
public class OpusEncoder implements AudioEncoder {

    static {
        System.loadLibrary("codec-o");
    }

    /**
     * These fields must be set before initialize, the only place they are checked.
     */
    public int sampleRate;
    public int channelCount;
    public int frameDurationMs;

    /**
     * Accepts only 8, 12, 16, 24 or 48 kHz, one channel, and 20 or 40 ms frames. For example, 20
     * ms at 48000 Hz is 960 samples. Any other combination returns false without calling native
     * code.
     */
    @Override
    public final boolean initialize() {
        if (sampleRate == 8000
                || sampleRate == 12000
                || sampleRate == 16000
                || sampleRate == 24000
                || sampleRate == 48000) {
            if (channelCount == 1) {
                if (frameDurationMs == 20 || frameDurationMs == 40) {
                    initNative(sampleRate, channelCount, frameDurationMs);
                    return true;
                }
            }
        }
        return false;
    }

    private native boolean initNative(int sampleRate, int channelCount, int frameDurationMs);

    /**
     * Encodes a block of signed 16-bit integer PCM data.
     * @param data     an array containing the PCM data to encode.
     * @param length   the number of samples from the start of {@code data} to encode.
     * @param encoded  an array into which encoded data is written.
     * @return the number of bytes written to {@code encoded}.
     */
    @Override
    public final int encode(short[] data, int length, byte[] encoded) {
        int blockSizeSamples = data.length;
        // The limit is 2560 samples, checked against the array size rather than length. The
        // largest frame initialize allows, 40 ms at 48000 Hz, is 1920 samples, which fits.
        if (blockSizeSamples > 1280 * 2) {
            // not supported
            return 0;
        }
        // Both arrays are always read and written from offset 0.
        return encodeNative(data, 0, length, encoded, 0);
    }

    private native int encodeNative(short[] data, int offset, int blockSizeSamples, byte[] encoded,
                                    int encodedOffset);

    @Override
    public final void close() {
        deinitNative();
    }

    private native void deinitNative();
}
