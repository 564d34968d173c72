package com.wo.voice.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The resampler as MicAudioCapture's pump drives it: one 20 ms frame at the hardware rate in,
 * one 20 ms frame at the asked rate out.
 */
public class ResamplerTest {
    @Test
    public void a44100HzFrameBecomesA16000HzFrame() {
        short[] in = new short[882];
        for (int i = 0; i < in.length; i++)
            in[i] = (short) (10000 * Math.sin(2 * Math.PI * 440 * i / 44100.0));
        short[] out = new short[320];
        Resampler resampler = ResamplerFactory.makeResampler(44100, 16000);
        assertEquals(320, resampler.process(in, 0, in.length, out, 0, out.length));
        // The 440 Hz tone comes through: the second half of the frame, past the filter's delay,
        // swings well away from zero.
        int peak = 0;
        for (int i = 160; i < 320; i++)
            peak = Math.max(peak, Math.abs(out[i]));
        assertTrue(peak > 5000);
        // An output buffer too small for the frame gets nothing.
        assertEquals(0, resampler.process(in, 0, in.length, out, 0, 319));
        resampler.close();
    }
}
