package com.wo.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.android.billingclient.api.BillingClient;
import com.mopub.common.MoPub;
import com.wo.voice.ad.AdConsole;
import com.wo.voice.billing.BillingManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * The host's part in tests: fresh app singletons, a paced microphone, the real VoiceService handed
 * to bindService, and the computer's client.
 */
public final class TestSupport {
    /** Every sample the fake microphone records. */
    public static final short TONE = 1000;

    /** A microphone that records TONE at real-time pace. */
    public static final ShadowAudioRecord.AudioRecordSource MICROPHONE =
            new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
                    Arrays.fill(buf, offset, offset + size, TONE);
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException ignored) {
                    }
                    return size;
                }
            };

    private TestSupport() {
    }

    /**
     * Clears the app's process-wide singletons, which outlive a test's Application, gives
     * WorkManager a fresh instance, and makes the microphone record TONE at real-time pace.
     */
    public static void resetApp() throws Exception {
        setStatic(Settings.class, "mInstance");
        setStatic(AdConsole.class, "mInstance");
        setStatic(BillingManager.class, "mBillingManager");
        setStatic(MoPub.class, "sPersonalInfoManager");
        BillingClient.sQueryResponseCode = BillingClient.BillingResponseCode.OK;
        Application app = RuntimeEnvironment.getApplication();
        Configuration cfg = new Configuration.Builder().build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, cfg,
                new WorkManagerTaskExecutor(cfg.getTaskExecutor()), true));
        ShadowAudioRecord.setSource(MICROPHONE);
    }

    private static void setStatic(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Creates the real VoiceService and hands its binder to every bindService call, as Android
     * would.
     */
    public static ServiceController<VoiceService> startService() {
        ServiceController<VoiceService> controller = Robolectric.buildService(VoiceService.class).create();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, VoiceService.class), controller.get().onBind(new Intent()));
        return controller;
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most 15 seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /** The computer's side of the signalling protocol. */
    public static class Client {
        public final DataInputStream in;
        private final DataOutputStream out;

        public Client(InputStream in, OutputStream out) {
            this.in = new DataInputStream(in);
            this.out = new DataOutputStream(out);
        }

        public void send(int id, byte... body) throws IOException {
            out.write(id);
            out.writeInt(body.length);
            out.write(body);
            out.flush();
        }

        /** Reads one response with the given ID and returns its body. */
        public byte[] response(int id) throws IOException {
            assertEquals(id, in.read());
            byte[] body = new byte[in.readInt()];
            in.readFully(body);
            return body;
        }

        /** Check version with the given protocol; returns the body: status, server protocol. */
        public byte[] checkVersion(int protocol) throws IOException {
            send(101, (byte) protocol, (byte) 3, (byte) 8, (byte) 0, (byte) 10, (byte) 0);
            return response(101);
        }

        /** Set codec; returns the result code. */
        public int setCodec(int codec, int rateIndex, int udpPort) throws IOException {
            send(102, (byte) codec, (byte) rateIndex, (byte) (udpPort >> 24), (byte) (udpPort >> 16),
                    (byte) (udpPort >> 8), (byte) udpPort);
            return response(102)[0];
        }

        /** Start streaming; returns the result code. */
        public int start() throws IOException {
            send(103);
            return response(103)[0];
        }
    }
}
