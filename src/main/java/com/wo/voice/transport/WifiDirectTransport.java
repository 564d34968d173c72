/*
 * Accepts clients on a TCP server socket bound to the control port and sends audio over UDP. Each
 * accepted socket becomes a signal channel with TCP keep-alive requested. Its media channel is a
 * datagram socket connected to that client's address and to the port the caller passes. Signalling
 * therefore runs over TCP, while each writePacket sends exactly one datagram. open must run before
 * waitForConnection or close.
 */
package com.wo.voice.transport;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

public class WifiDirectTransport implements Transport {
    private static final boolean D = false;
    private static final String TAG = "WifiListener";
    private ServerSocket mServerSock;
    private int controlPort;

    public WifiDirectTransport(int controlPort) {
        this.controlPort = controlPort;
    }

    public void open() throws IOException, BluetoothOffException, WifiOffException {
        mServerSock = new ServerSocket(controlPort);
    }

    public SignalChannel waitForConnection() throws IOException {
        // Wait for a connection to be accepted.
        Socket socket = mServerSock.accept();

        return new TcpSignalChannel(socket);
    }

    public void close() {
        try {
            mServerSock.close();
        } catch (IOException e) {
        } // do nothing
    }

    class WifiMediaChannel extends MediaChannel {
        private final String TAG = "WifiMediaChannel";
        private DatagramSocket clientSock;

        public WifiMediaChannel(InetAddress server, int port) {
            try {
                clientSock = new DatagramSocket();
                // Connecting fixes the destination, so later sends need no address, and datagrams
                // from other peers are filtered out.
                clientSock.connect(server, port);
                Log.d(TAG, "Server: " + server + ", port: " + port);
            } catch (IOException e) {
                // Setup failures are only logged and are not thrown to the caller.
                Log.e(TAG, e.toString());
            }
        }

        @Override
        public void writePacket(byte[] buf, int offset, int count) throws IOException {
            // The packet carries no address because the socket is connected; count bytes starting
            // at offset become one datagram.
            DatagramPacket pkt = new DatagramPacket(buf, offset, count);
            clientSock.send(pkt);
        }

        @Override
        public void close() {
            clientSock.close();
        }
    }

    class TcpSignalChannel implements SignalChannel {
        private Socket socket;

        public TcpSignalChannel(Socket socket) {
            this.socket = socket;
            try {
                // Keep-alive lets a client that silently vanished be detected on an idle control
                // connection; if it cannot be enabled, that is ignored.
                this.socket.setKeepAlive(true);
            } catch (SocketException e) {
                // It's OK.
            }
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
            return new WifiMediaChannel(socket.getInetAddress(), port);
        }

    }
}
