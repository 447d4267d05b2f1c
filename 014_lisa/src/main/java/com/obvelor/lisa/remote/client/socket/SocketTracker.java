package com.obvelor.lisa.remote.client.socket;

import com.obvelor.lisa.remote.utils.SocketUtils;

import java.net.InetAddress;
import java.net.Socket;

/**
 * Base of the trackers the {@link TrackingSocketImplFactory} tells about socket events. Every hook
 * does nothing here; trackers override the ones they need.
 */
public abstract class SocketTracker {

    protected void onBind(Socket s, InetAddress host, int port) {
    }

    protected void onConnect(Socket s, InetAddress host, int port) {
    }

    protected void onClose(Socket s, InetAddress host, int port) {
    }

    protected void onSend(Socket s, byte[] b, int off, int len) {
    }

    protected void onReceive(Socket s, byte[] b, int off, int len) {
    }

    public static String normalizeIP(InetAddress address) {
        return SocketUtils.normalizeIP(address);
    }
}
