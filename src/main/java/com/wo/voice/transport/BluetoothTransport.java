/*
 * Listens for a client over Bluetooth RFCOMM. open checks that the adapter exists and is on, then
 * registers a service record and retries briefly on failure. waitForConnection blocks on the
 * server socket and wraps each accepted socket as a signal channel. That channel's media channel
 * writes audio packets back onto the same socket's output stream. open must succeed before
 * waitForConnection or close, because both use the server socket it creates.
 */
package com.wo.voice.transport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.wo.voice.Constants;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothTransport implements Transport {
    private static final boolean D = false;
    private static final String TAG = "BluetoothRfcommListener";
    private BluetoothServerSocket mServerSock;
    private final BluetoothAdapter mAdapter;
    private final static int CREATE_RETRY_TIME = 3;

    public BluetoothTransport(BluetoothAdapter adapter) {
        this.mAdapter = adapter;
    }

    public void open() throws IOException, BluetoothOffException, WifiOffException {
        // A missing adapter is handled the same as a disabled one, so callers catch one exception
        // for both cases.
        if (mAdapter == null || !mAdapter.isEnabled()) {
            throw new BluetoothOffException();
        }

        mServerSock = registerService(Constants.MIC_SERVICE_NAME, Constants.MIC_SERVICE_UUID);
    }

    public SignalChannel waitForConnection() throws IOException {
        // Wait for a connection to be accepted.
        BluetoothSocket socket = mServerSock.accept();

        return new BluetoothSignalChannel(socket);
    }

    public void close() {
        try {
            mServerSock.close();
        } catch (IOException e) {
        } // do nothing
    }

    // Loops calling listenUsingRfcommWithServiceRecord until
    // it returns a socket, up to CREATE_RETRY_TIME attempts
    private BluetoothServerSocket registerService(String name, String uuid) throws IOException {
        // Each failed attempt is followed by a 10 ms pause, and after three failures the
        // IOException below is thrown.
        for (int i = 0; i < CREATE_RETRY_TIME; ++i) {
            try {
                return mAdapter.listenUsingRfcommWithServiceRecord(name, UUID.fromString(uuid));
            } catch (IOException e) {
                //error - wait a while and try again
                try {
                    // An interrupt that cuts the pause short is swallowed, and the loop moves on
                    // to the next attempt.
                    Thread.sleep(10);
                } catch (InterruptedException e1) {
                }
            }
        }

        throw new IOException("Failed to register Bluetooth service.");
    }

    class BluetoothMediaChannel extends MediaChannel {
        private DataOutputStream mOutput;

        public BluetoothMediaChannel(OutputStream output) {
            mOutput = new DataOutputStream(output);
        }

        @Override
        public void writePacket(byte[] buf, int offset, int count) throws IOException {
            writeArray(mOutput, buf, offset, count);

            // Flushing after each packet keeps buffered bytes from delaying the audio.
            mOutput.flush();
        }

    }

    class BluetoothSignalChannel implements SignalChannel {
        private BluetoothSocket socket;

        public BluetoothSignalChannel(BluetoothSocket socket) {
            this.socket = socket;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return socket.getInputStream();
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            return socket.getOutputStream();
        }

        @Override
        public void close() {
            try {
                socket.close();
            } catch (IOException e) {
            } // do nothing
        }

        @Override
        public MediaChannel getMediaChannel(int port) throws IOException {
            // The port is ignored because Bluetooth media goes out on the signalling socket's own
            // output stream.
            return new BluetoothMediaChannel(getOutputStream());
        }

    }
}
