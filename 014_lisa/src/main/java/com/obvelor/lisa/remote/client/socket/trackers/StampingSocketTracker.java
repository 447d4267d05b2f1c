package com.obvelor.lisa.remote.client.socket.trackers;

import com.obvelor.lisa.remote.client.socket.SocketTracker;
import com.obvelor.lisa.remote.transactions.trackers.SocketMessage;

import java.net.Socket;
import java.util.Date;

/**
 * Stamps the network traffic: first and last send and receive times, bytes each way, and the
 * socket message of the last send, whose hash links a client transaction to the agent frame.
 */
public class StampingSocketTracker extends SocketTracker {

    private static long s_firstSendTime;
    private static long s_firstReceiveTime;
    private static long s_lastSendTime;
    private static long s_lastReceiveTime;
    private static long s_bytesSent;
    private static long s_bytesReceived;

    private static final ThreadLocal s_lastSendSocket = new ThreadLocal();

    private static final ThreadLocal s_sendActive = new ThreadLocal();

    public static synchronized void reset() {
        s_firstSendTime = s_firstReceiveTime = s_lastSendTime = s_lastReceiveTime = 0;
        s_bytesSent = s_bytesReceived = 0;
    }

    protected void onSend(Socket s, byte[] b, int off, int len) {
        long now = System.currentTimeMillis();
        synchronized (StampingSocketTracker.class) {
            if (s_firstSendTime == 0) s_firstSendTime = now;
            s_lastSendTime = now;
            s_bytesSent += len;
        }
        SocketMessage.getSend(s).addBytesSent(b, off, len);
        s_lastSendSocket.set(s);
        s_sendActive.set(Boolean.TRUE);
    }

    protected void onReceive(Socket s, byte[] b, int off, int len) {
        long now = System.currentTimeMillis();
        synchronized (StampingSocketTracker.class) {
            if (s_firstReceiveTime == 0) s_firstReceiveTime = now;
            s_lastReceiveTime = now;
            s_bytesReceived += len;
        }
        SocketMessage.getRecv(s).addBytesReceived(b, off, len);
    }

    protected void onClose(Socket s, java.net.InetAddress host, int port) {
        if (s_lastSendSocket.get() == s) s_sendActive.remove();
        SocketMessage.clearPipe(s);
    }

    /** whether this thread has sent on a socket still open */
    public static boolean isSendActive() {
        return s_sendActive.get() != null && s_lastSendSocket.get() != null;
    }

    public static Socket getLastSendSocket() {
        return (Socket) s_lastSendSocket.get();
    }

    /** the hash of the last message this thread sent, null when it sent none */
    public static String sendHash() {
        SocketMessage msg = SocketMessage.getLastSend();
        return msg.isEmpty() ? null : msg.sendHash();
    }

    public static synchronized Date getFirstSendTime() {
        return s_firstSendTime == 0 ? null : new Date(s_firstSendTime);
    }

    public static synchronized Date getFirstReceiveTime() {
        return s_firstReceiveTime == 0 ? null : new Date(s_firstReceiveTime);
    }

    public static synchronized Date getLastSendTime() {
        return s_lastSendTime == 0 ? null : new Date(s_lastSendTime);
    }

    public static synchronized Date getLastReceiveTime() {
        return s_lastReceiveTime == 0 ? null : new Date(s_lastReceiveTime);
    }

    public static synchronized long getBytesSent() {
        return s_bytesSent;
    }

    public static synchronized long getBytesReceived() {
        return s_bytesReceived;
    }

    /** from the first send to the last receive, in ms */
    public static synchronized long getNetworkPlusServerTime() {
        return s_firstSendTime == 0 || s_lastReceiveTime < s_firstSendTime ? 0 : s_lastReceiveTime - s_firstSendTime;
    }

    /** bytes both ways per second over the network plus server time */
    public static synchronized long getEstimatedThroughput() {
        long t = getNetworkPlusServerTime();
        return t == 0 ? 0 : (s_bytesSent + s_bytesReceived) * 1000 / t;
    }
}
