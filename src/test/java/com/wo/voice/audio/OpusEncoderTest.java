package com.wo.voice.audio;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The Opus encoder as the media sessions drive it: one 20 ms frame in, one Opus packet out.
 */
public class OpusEncoderTest {
    @Test
    public void aFrameInsideALargeBufferIsEncoded() {
        OpusEncoder encoder = new OpusEncoder(16000, 1, 20);
        assertTrue(encoder.open());
        short[] in = new short[4000];
        byte[] out = new byte[1024];
        assertTrue(encoder.encode(in, 1000, 320, out, 0) > 0);
        encoder.close();
    }
}
