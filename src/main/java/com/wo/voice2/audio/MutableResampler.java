/*
 * Wraps a native sample rate converter from the codec-s library. The constructor sets it up for a
 * fixed input and output rate, resample converts one block of 16-bit samples, and close releases
 * the native state.
 */
package com.wo.voice2.audio;

import unnamed.Resampler;
import unnamed.uh;

/**
 * Sample rate converter.
 */
class MutableResampler implements Resampler {

    static {
        System.loadLibrary("codec-s");
    }

    public final int inputRate;
    public final int outputRate;

    public MutableResampler(int inputRate, int outputRate) {
        this.inputRate = inputRate;
        this.outputRate = outputRate;
        if (!initResamplerNative(inputRate, outputRate)) {
            uh.m("Failed to initialize re-sampler");
        }
    }

    private native boolean initResamplerNative(int inputRate, int outputRate);

    private native int resampleNative(short[] input, int inputOffset, int inputSize,
                                      short[] output, int outputOffset, int outputSize);

    /**
     * Returns 0 when {@code output} is too small to hold the resampled input.
     */
    @Override
    public final int resample(short[] input, int source, short[] output, int needed) {
        // Output must hold at least source × outputRate / inputRate samples. For example, for
        // 48000 to 16000 Hz with source 960, needed must be at least 320.
        if (inputRate * needed < outputRate * source) {
            return 0;
        }
        return resampleNative(input, 0, source, output, 0, needed);
    }

    @Override
    public final void close() {
        deinitResamplerNative();
    }

    private native void deinitResamplerNative();
}
