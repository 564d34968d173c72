/*
 * Runs the real VoiceService under Robolectric and acts as the computer on 127.0.0.1. The binder
 * starts and stops the server in a given transport mode, a TCP socket carries the signalling
 * requests, and audio arrives on a UDP socket or on the same stream. Each test reads its state
 * from the binder and from the last state broadcast, which the helpers poll while running the main
 * looper. A few checks reach into private fields by reflection. setUp builds a fresh service and
 * port before every test, and tearDown waits for STOPPED before destroying the service.
 */
package com.wo.voice;

import static com.wo.voice.TestSupport.TONE;
import static com.wo.voice.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.media.AudioRecord;
import android.net.wifi.WifiManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * The server as VoiceService runs it, driven through its binder, with this test as the client on
 * 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    private Application mApp;
    private ServiceController<VoiceService> mService;
    private VoiceService.LocalBinder mBinder;
    /**
     * The port the server is told to listen on, found free by binding port 0 and releasing it
     * before the server binds it.
     */
    private int mPort;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        mApp = RuntimeEnvironment.getApplication();
        mService = TestSupport.startService();
        // Calling onBind directly yields the service's LocalBinder, through which every test
        // starts, stops and queries the server.
        mBinder = (VoiceService.LocalBinder) mService.get().onBind(new Intent());
        try (ServerSocket probe = new ServerSocket(0)) {
            mPort = probe.getLocalPort();
        }
    }

    @After
    public void tearDown() {
        // Stopping first and waiting for STOPPED lets the server's threads wind down before the
        // service is destroyed.
        mBinder.stop();
        waitFor(() -> mBinder.getState() == VoiceManager.STATE_STOPPED);
        mService.destroy();
    }

    /** Starts the server and waits for the outcome: STARTED, or STOPPED with an error. */
    private void start(int mode, int audioSource) {
        Settings.getInstance(mApp).setTransportMode(mode);
        // The count is taken before start so only later broadcasts count, and the wait needs at
        // least two new ones: with 3 sent before, it ends once the list reaches 5.
        int sent = shadowOf(mApp).getBroadcastIntents().size();
        mBinder.start(mode, mPort, audioSource);
        waitFor(() -> shadowOf(mApp).getBroadcastIntents().size() > sent + 1);
    }

    private Intent lastStateBroadcast() {
        List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
        // Scans from the newest so the most recent state update wins, and returns null when none
        // has gone out.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (VoiceService.ACTION_UPDATE_STATE.equals(sent.get(i).getAction()))
                return sent.get(i);
        }
        return null;
    }

    private int lastReason() {
        Intent intent = lastStateBroadcast();
        // Gives 0 when no state broadcast exists, and -1 when the latest one carries no reason
        // extra.
        return intent == null ? 0 : intent.getIntExtra(VoiceService.EXTRA_REASON, -1);
    }

    private void waitForState(int state) {
        // Both the binder's state and the latest broadcast must agree, so the wait also covers the
        // broadcast having been sent.
        waitFor(() -> mBinder.getState() == state && lastStateBroadcast() != null
                && lastStateBroadcast().getIntExtra(VoiceService.EXTRA_STATE, -1) == state);
    }

    private Socket connect() throws IOException {
        Socket socket = new Socket("127.0.0.1", mPort);
        // A read that gets nothing fails after 15 s, the same limit waitFor uses, instead of
        // hanging the test.
        socket.setSoTimeout(15000);
        return socket;
    }

    private static TestSupport.Client client(Socket socket) throws IOException {
        return new TestSupport.Client(socket.getInputStream(), socket.getOutputStream());
    }

    private static ByteBuffer receive(DatagramSocket udp) throws IOException {
        // Wrapping with the packet's length makes the buffer's limit the datagram's size, not
        // 4096.
        DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
        udp.receive(packet);
        return ByteBuffer.wrap(packet.getData(), 0, packet.getLength());
    }

    /** The frame duration in ms that an Opus TOC byte announces (RFC 6716, 3.1). */
    private static int opusFrameMs(int toc) {
        // The top five bits of the TOC byte are the configuration number: 0x08 gives config 1, and
        // 1 % 4 = 1 selects 20 ms.
        int config = (toc & 0xFF) >> 3;
        if (config < 12)
            return new int[]{10, 20, 40, 60}[config % 4];
        // Configs 12 to 15 alternate between two sizes: config 15 gives 15 % 2 = 1, so 20 ms.
        if (config < 16)
            return new int[]{10, 20}[config % 2];
        return new int[]{2, 5, 10, 20}[config % 4];
    }

    @Test
    public void wifiStreamsOpusInV4PacketsOverUdp() throws Exception {
        start(2, 0);
        assertEquals(VoiceManager.STATE_STARTED, mBinder.getState());
        try (Socket socket = connect();
             DatagramSocket udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            udp.setSoTimeout(15000);
            TestSupport.Client client = client(socket);
            waitForState(VoiceManager.STATE_CONNECTED);
            assertEquals(mApp.getString(R.string.notification_connected_text),
                    shadowOf(mService.get()).getLastForegroundNotification().extras
                            .getString(Notification.EXTRA_TEXT));

            // The reply body is a status byte and the server's protocol: 0 accepts, and the server
            // names protocol 4.
            assertArrayEquals(new byte[]{0, 4}, client.checkVersion(4));
            assertEquals(0, client.setCodec(2, 1, udp.getLocalPort()));
            assertEquals(0, client.start());

            // The reads below lay out the V4 header. It holds version byte 4, a zero byte, and a
            // length counting everything after the first four bytes. Then come a sequence short
            // and a timestamp int, and at offset 10 the volume byte, which starts at 5.
            ByteBuffer packet = receive(udp);
            assertEquals(4, packet.get());
            assertEquals(0, packet.get());
            assertEquals(packet.limit() - 4, packet.getShort());
            packet.getShort(); // sequence
            packet.getInt();   // timestamp
            assertEquals(5, packet.get());
            assertTrue(packet.remaining() > 1);
            // The first payload byte is the Opus TOC, and codec 2 at rate index 1 must announce 20
            // ms frames.
            assertEquals(20, opusFrameMs(packet.get()));

            // V4 carries volume and mute in its volume byte, not in the samples.
            mBinder.setVolumeLevel(7);
            // Packets already in flight still carry the old byte, so each poll reads another
            // datagram until the new value shows.
            waitFor(() -> volumeByte(udp) == 7);
            mBinder.setMuted(true);
            waitFor(() -> volumeByte(udp) == 0);

            // Poll has no reply, so the next bytes answer Stop.
            client.send(105);
            client.send(104);
            assertArrayEquals(new byte[]{0}, client.response(104));
        }
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the owner's own class, not its superclasses, and
        // setAccessible opens private fields.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static int volumeByte(DatagramSocket udp) {
        try {
            // The IOException, a receive timeout included, becomes an AssertionError so the method
            // fits a BooleanSupplier and fails the test.
            return receive(udp).get(10);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void wifiDirectStreamsPcmInV3Packets() throws Exception {
        start(3, 0);
        try (Socket socket = connect();
             DatagramSocket udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            udp.setSoTimeout(15000);
            TestSupport.Client client = client(socket);
            client.checkVersion(3);
            assertEquals(0, client.setCodec(100, 2, udp.getLocalPort()));
            assertEquals(0, client.start());

            ByteBuffer packet = receive(udp);
            // The V3 layout is a checksum byte, a zero byte, a sequence short, the payload length,
            // then the samples. The checksum is the XOR of every payload byte.
            byte sum = packet.get();
            assertEquals(0, packet.get());
            packet.getShort(); // sequence
            // Rate index 2 gives 960 samples of two bytes each, so 1920 bytes.
            assertEquals(960 * 2, packet.getShort());
            byte xor = 0;
            for (int i = packet.position(); i < packet.limit(); i++)
                xor ^= packet.get(i);
            assertEquals(sum, xor);
            assertEquals(TONE, packet.getShort());

            // The client's receiving port goes away: the stream ends and can start again.
            udp.close();
            // Waits for the first stream's thread to end with streaming off before a new port is
            // set, so the restart is a fresh stream.
            streamEnded(null);
            try (DatagramSocket next = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
                next.setSoTimeout(15000);
                assertEquals(0, client.setCodec(100, 2, next.getLocalPort()));
                assertEquals(0, client.start());
                assertEquals(960 * 2, receive(next).getShort(4));
            }
        }
    }

    @Test
    public void bluetoothServesOverRfcommAndStopsWhenTurnedOff() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        start(0, 0);
        assertEquals(VoiceManager.ERROR_BLUETOOTH_OFF, lastReason());

        shadowOf(adapter).setEnabled(true);
        start(0, 0);
        assertEquals(VoiceManager.STATE_STARTED, mBinder.getState());
        // The device's part: a remote device connects to the server socket the transport opened.
        Object transport = field(mService.get().mVoiceManager, "mTransport");
        BluetoothSocket socket = shadowOf((BluetoothServerSocket) field(transport, "mServerSock"))
                .deviceConnected(adapter.getRemoteDevice("00:11:22:33:44:55"));
        // The sink holds what the server writes and the feeder what it reads, so the client reads
        // the first and writes the second.
        TestSupport.Client client = new TestSupport.Client(
                shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        client.checkVersion(2);
        // Over Bluetooth the audio shares the signalling stream, so the UDP port is 0. Rate index
        // 0 gives 160 samples, or 320 bytes.
        assertEquals(0, client.setCodec(100, 0, 0));
        assertEquals(0, client.start());
        // These packets start with a sequence int and a length short, then the samples.
        client.in.readInt(); // sequence
        assertEquals(160 * 2, client.in.readShort());
        assertEquals(TONE, client.in.readShort());
        // A computer keeps reading; a full pipe would hold the streaming thread in its write.
        Thread reader = new Thread(() -> {
            try {
                while (client.in.read() >= 0) ;
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();

        shadowOf(adapter).setEnabled(false);
        mApp.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        // The link goes down with the radio; the shadow socket's close does not end a read.
        shadowOf(socket).getInputStreamFeeder().close();
        waitForState(VoiceManager.STATE_STOPPED);
    }

    @Test
    public void requestsOutsideTheRulesAreRefused() throws Exception {
        start(1, 0);
        try (Socket socket = connect()) {
            TestSupport.Client client = client(socket);
            // Status 10 refuses protocol 1 while still naming the server's protocol 4.
            assertArrayEquals(new byte[]{10, 4}, client.checkVersion(1));
            // Codec 5 is refused with 12, and codec 2 at rate index 3 with 13.
            assertEquals(12, client.setCodec(5, 1, 0));
            assertEquals(13, client.setCodec(2, 3, 0));

            client.send(50, (byte) 7);
            // This refusal comes back under response ID 0, not the request's ID, and its body is a
            // status byte 1 followed by text.
            assertArrayEquals(("\001Unknown req: 50").getBytes(), client.response(0));
            // A known legacy request that this server does not serve.
            client.send(3);
            assertArrayEquals(new byte[]{1}, client.response(0));
        }
    }

    @Test
    public void oneClientAtATimeAndASilentClientIsDropped() throws Exception {
        start(2, 0);
        try (Socket first = connect();
             DatagramSocket udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            TestSupport.Client client = client(first);
            client.checkVersion(2);
            client.setCodec(100, 1, udp.getLocalPort());
            client.start();

            try (Socket second = connect()) {
                // The server closes the second connection while the first is served, so its first
                // read hits end of stream.
                assertEquals(-1, second.getInputStream().read());
            }

            // Polls keep the client past the first 5 s check; without them it is dropped.
            for (int i = 0; i < 7; i++) {
                client.send(105);
                Thread.sleep(1000);
            }
            assertEquals(VoiceManager.STATE_CONNECTED, mBinder.getState());
            // With the polls stopped, this read blocks until the server drops the client, which
            // must happen within the 15 s socket timeout.
            assertEquals(-1, first.getInputStream().read());
            // After the drop the server returns to waiting for a client, not to STOPPED.
            assertEquals(VoiceManager.STATE_STARTED, mBinder.getState());
        }
        // The dropped client's signal thread posts its own failure while the drop joins it; a
        // client that came back at once could be taken for it, so this one waits a little.
        Thread.sleep(500);
        try (Socket next = connect()) {
            assertArrayEquals(new byte[]{0, 4}, client(next).checkVersion(2));
        }
    }

    @Test
    public void wifiOffAndNotificationTapStopTheServer() throws Exception {
        start(2, 0);
        WifiManager wifi = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        mApp.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        waitForState(VoiceManager.STATE_STOPPED);

        wifi.setWifiEnabled(true);
        start(2, 0);
        assertEquals(VoiceManager.STATE_STARTED, mBinder.getState());
        shadowOf(mService.get()).getLastForegroundNotification().contentIntent.send();
        waitForState(VoiceManager.STATE_STOPPED);
    }

    /** Waits until a stream other than the given one has ended and streaming is off; returns it. */
    private Thread streamEnded(Thread previous) {
        VoiceManager manager = mService.get().mVoiceManager;
        // A one-element array lets the lambda hand the thread it read back out.
        Thread[] stream = new Thread[1];
        waitFor(() -> {
            try {
                // The field is read afresh on each poll, since a new stream puts a new thread
                // there.
                stream[0] = (Thread) field(manager, "mStreamingThread");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // The thread must differ from previous, so a stream that ended earlier cannot satisfy
            // the wait.
            return stream[0] != previous && !stream[0].isAlive() && !manager.isStreaming();
        });
        return stream[0];
    }

    @Test
    public void aFailedStreamEndsAndCanBeStartedAgain() throws Exception {
        start(1, 0);
        try (Socket socket = connect()) {
            TestSupport.Client client = client(socket);
            // A client newer than the server.
            assertArrayEquals(new byte[]{0, 4}, client.checkVersion(5));
            // Start before any codec is set.
            assertEquals(0, client.start());
            // A start with no codec set is answered with 0, yet its stream ends. Its thread is
            // kept so the next wait needs a newer one.
            Thread stream = streamEnded(null);

            // The microphone fails while capturing.
            ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
                    return AudioRecord.ERROR;
                }
            });
            assertEquals(0, client.setCodec(100, 1, 0));
            assertEquals(0, client.start());
            // A read returning AudioRecord.ERROR ends this stream too, and the server stays open
            // for another start.
            streamEnded(stream);

            ShadowAudioRecord.setSource(TestSupport.MICROPHONE);
            assertEquals(0, client.start());
            // It gets the server's newest framing.
            assertEquals(4, client.in.readByte());
            // Skips the rest of the V4 header up to offset 11, where the first sample lies.
            client.in.skipBytes(10);
            assertEquals(TONE, client.in.readShort());
        }
    }

    @Test
    public void microphoneFailureStopsTheServer() throws Exception {
        // Audio source 99 is expected to make opening the microphone fail once streaming starts,
        // and that stops the whole server.
        start(1, 99);
        try (Socket socket = connect()) {
            TestSupport.Client client = client(socket);
            client.checkVersion(2);
            client.setCodec(100, 1, 0);
            // The server may stop before its start reply goes out, so no reply is awaited.
            client.send(103);
            waitForState(VoiceManager.STATE_STOPPED);
            assertEquals(VoiceManager.ERROR_MIC_OPEN_ERROR, lastReason());
        }
    }
}
