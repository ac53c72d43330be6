/*
 * Receives UDP datagrams on an IPv4 socket and passes each one's bytes to a listener. Callers
 * create it with initIPv4, may enable broadcast, call bindToPort, and then give run() a thread of
 * its own. stop() closes the socket; the blocked receive then throws, and the loop ends.
 */
package com.yunos.cloudkit.devices.api;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Arrays;

/**
 * A UDP socket on an IPv4 port whose run() hands every datagram to its listener until stop().
 */
public class AsyncUdpServer implements Runnable {

    public interface Listener {
        void onDataReceived(AsyncUdpServer server, byte[] data);
    }

    private final DatagramSocket mSocket;
    private Listener mListener = null;

    private AsyncUdpServer(DatagramSocket socket) {
        mSocket = socket;
    }

    public static AsyncUdpServer initIPv4() {
        try {
            // Created unbound (null address) so that setReuseAddress in bindToPort takes effect
            // before the bind.
            return new AsyncUdpServer(new DatagramSocket(null));
        } catch (SocketException e) {
            throw new IllegalStateException(e);
        }
    }

    public void delegateListener(Listener listener) {
        mListener = listener;
    }

    public void bindToPort(int port) throws IOException {
        mSocket.setReuseAddress(true);
        mSocket.bind(new InetSocketAddress(InetAddress.getByName("0.0.0.0"), port));
    }

    public void enableBroadcast() {
        try {
            mSocket.setBroadcast(true);
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        mSocket.close();
    }

    @Override
    public void run() {
        // One 4096-byte buffer is reused for every packet, so a longer datagram is cut to 4096
        // bytes.
        byte[] buffer = new byte[4096];
        while (!mSocket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                mSocket.receive(packet);
            } catch (IOException e) {
                // closed by stop()
                return;
            }
            // The listener is called on the thread running run(), and packets that arrive with no
            // listener set are dropped.
            if (mListener != null) {
                // Copied to the packet's length because the next receive overwrites the shared
                // buffer.
                mListener.onDataReceived(this, Arrays.copyOf(packet.getData(), packet.getLength()));
            }
        }
    }
}
