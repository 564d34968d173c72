/*
 * Runs one audio capture session on its own thread. It initializes the recorder at the session's
 * sample rate, retrying at 44100 on failure, and starts a maximum-priority recording thread that
 * feeds a five-frame queue. It then builds an encoder from session.codec and a frame processor
 * from session.processorType, and reads, processes and sends frames until session.running turns
 * false or an IOException occurs. The normal path, the codec and encoder failures and the
 * Throwable path all close the encoder where one exists, release the recorder and close the
 * channel. Failures are reported by posting 60 (recorder) or 40 (I/O while running) to the
 * session's message queue.
 */
package app.voice;

import app.transport.SendChannel;
import capture.AudioRecorder;
import capture.AudioEncoder;
import processing.FrameProcessor;
import codecs.PcmCodec;
import filters.NoiseProcessor;
import com.google.android.gms.internal.play_billing.A1_2;
import com.wo.voice2.audio.OpusEncoder;
import com.wo.voice2.audio.RecordLoop;

import android.util.Log;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;

public final class AudioCaptureThread extends Thread {
    public final  VoiceSession session;
    public final SendChannel audioCapture;

    public AudioCaptureThread(VoiceSession session, SendChannel channel) {
        super();
        this.session = session;
        audioCapture = channel;
    }

    @Override
    public final void run() {
        AudioRecorder config = session.audioConfig;

        int sample_rate = session.sampleRate;
        // Only a recorder in state 0 is set up; any other state closes the channel and posts 60
        // without recording.
        if (config.state == 0) {
            int realRate;
            config.sampleRate = sample_rate;
            config.frameMs = 20;
            if (config.initRecord(sample_rate)) {

                // Reads back config.sampleRate after a successful init, so actualRate holds
                // whatever initRecord left there.
                realRate = config.sampleRate;

            } else {
                // Example: if initRecord fails at 48000, a second attempt at 44100 follows; if
                // that also fails, the channel is closed and 60 is posted.
                realRate = 44100;

                if (!config.initRecord(44100)) {

                    Log.e("MicAudioCapture", "Failed to initialize AudioRecord");

                    audioCapture.close();
                    session.messageQueue.postEmpty(60);
                    return;
                }
            }
            config.actualRate = realRate;
            // The queue and state are set before the recording thread starts, so RecordLoop sees
            // them from its first run.
            config.queue = new ArrayBlockingQueue(5);
            config.state = 1;
            config.thread = new Thread(new RecordLoop(config));
            config.thread.setPriority(10);
            config.thread.start();
            AudioEncoder encoder;
            // Codec 100 gets PcmCodec(5), and codec 2 gets a mono, 20 ms Opus encoder at the
            // session rate. Any other codec releases the recorder and closes the channel before
            // throwing.
            switch (session.codec) {
                case 100:
                    encoder = new PcmCodec(5);
                    break;
                case 2:
                    encoder = new OpusEncoder();
                    ((OpusEncoder) encoder).sampleRate = session.sampleRate;
                    ((OpusEncoder) encoder).channels = 1;
                    ((OpusEncoder) encoder).frameMs = 20;
                    break;
                default:
                    int c = session.codec;
                    session.audioConfig.release();
                    audioCapture.close();
                    throw new IllegalArgumentException(A1_2.e(c, "Unknown codec: "));
            }
            // A failed open closes the encoder, the recorder and the channel before the
            // AssertionError is thrown.
            if (encoder.open() == false) {
                encoder.close();
                session.audioConfig.release();
                audioCapture.close();
                throw new AssertionError("Failed to open encoder");
            }
            FrameProcessor processor;

            // Types 2 and 4 use PcmCodec with different arguments, type 3 NoiseProcessor; any
            // other type gets type 4's, the newest.
            switch(session.processorType) {

                // Type 0 gets the same PcmCodec(8) as type 4.
                case 0:
                    processor = new PcmCodec(8);
                    break;
                case 2:
                    processor = new PcmCodec(7);
                    break;

                case 3:
                    processor = new NoiseProcessor(7);
                    break;

                case 4:
                    processor = new PcmCodec(8);
                    break;

                default:
                    processor = new PcmCodec(8);
                    break;
            }

            try {
                try {

                    do {
                        // running is checked once per frame; stopSession clears it and joins this
                        // thread, so the loop ends after the frame in progress.
                        boolean running = session.running;

                        if (running == false) break;

                        byte[] encodedAudio;

                        // echoCancel and gain are read for every frame, so changes to them apply
                        // from the next frame.
                        encodedAudio = processor.process(session.audioConfig.readFrame(), encoder, session.echoCancel, session.gain);

                        audioCapture.send(encodedAudio.length, encodedAudio);
                    } while (true);
                } catch (IOException io) {
                    // 40 is posted only while still running, so an IOException during a deliberate
                    // stop is only logged.
                    if (session.running) {
                        session.messageQueue.postEmpty(40);
                    }
                    Log.e("VoiceManager", "IOException: " + io.getMessage());
                }
            } catch (Throwable th) {
                encoder.close();
                session.audioConfig.release();
                audioCapture.close();
                throw th;
            }
            encoder.close();
            session.audioConfig.release();
            audioCapture.close();
        } else {
            audioCapture.close();
            session.messageQueue.postEmpty(60);
        }
        return;
    }
}
