/*
 * Accepts clients on a plain TCP server socket bound to the given control port. Each accepted
 * socket becomes a signal channel, and its media channel writes packets to that socket's output
 * stream, so audio and replies share one connection. open must run before waitForConnection or
 * close, because both use the server socket it creates.
 */
package com.wo.voice.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class UsbTransport implements Transport {
    private static final boolean D = false;
    private static final String TAG = "UsbListener";
    private ServerSocket mServerSock;
    private int controlPort;

    public UsbTransport(int controlPort) {
        this.controlPort = controlPort;
    }

    public void open() throws IOException, BluetoothOffException, WifiOffException {
        // Binding can fail with an IOException, for example when the port is already in use;
        // neither exception named in the signature is thrown here.
        mServerSock = new ServerSocket(controlPort);
    }

    public SignalChannel waitForConnection() throws IOException {
        // Wait for a connection to be accepted.
        Socket socket = mServerSock.accept();

        return new UsbSignalChannel(socket);
    }

    public void close() {
        try {
            mServerSock.close();
        } catch (IOException e) {
        } // do nothing
    }

    class UsbMediaChannel extends MediaChannel {
        private OutputStream mOutput;

        public UsbMediaChannel(OutputStream output) {
            mOutput = output;
        }

        @Override
        public void writePacket(byte[] buf, int offset, int count) throws IOException {
            writeArray(mOutput, buf, offset, count);

            // Each packet is flushed so it leaves without waiting for more data.
            mOutput.flush();
        }

    }

    class UsbSignalChannel implements SignalChannel {
        private Socket socket;

        public UsbSignalChannel(Socket socket) {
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
            // The port argument is unused because media goes out over the control socket itself.
            return new UsbMediaChannel(getOutputStream());
        }

    }
}
