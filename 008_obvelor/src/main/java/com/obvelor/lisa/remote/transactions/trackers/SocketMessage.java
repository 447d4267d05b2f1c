package com.obvelor.lisa.remote.transactions.trackers;

import com.obvelor.lisa.remote.transactions.dispatchers.SocketDispatcher;
import com.obvelor.lisa.remote.utils.SocketUtils;

import java.net.Socket;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * One message on a socket: the bytes written (or read) in one direction until the direction
 * changes. Local and remote follow the connection (local is the side that connected), so a send
 * on the client and the matching receive on the server give the same hash.
 */
public class SocketMessage implements Cloneable {

    private static final int HEAD_SIZE = 8;

    /** Socket -> SocketMessage[] { send, recv } plus the direction of the last message */
    private static final Map s_pipes = Collections.synchronizedMap(new WeakHashMap());

    private static final ThreadLocal s_lastSend = new ThreadLocal();

    private static final ThreadLocal s_lastRecv = new ThreadLocal();

    private String m_localIP = "";
    private int m_localPort;
    private String m_remoteIP = "";
    private int m_remotePort;
    private int m_sequence;
    private long m_bytesSent;
    private long m_bytesReceived;
    private byte[] m_head = new byte[0];

    public SocketMessage() {
    }

    private SocketMessage(Socket s, int sequence) {
        boolean server = SocketDispatcher.getServerSideSockets().get(s) != null;
        String localIP = SocketUtils.normalizeIP(s.getLocalAddress());
        String remoteIP = SocketUtils.normalizeIP(s.getInetAddress());
        m_localIP = server ? remoteIP : localIP;
        m_localPort = server ? s.getPort() : s.getLocalPort();
        m_remoteIP = server ? localIP : remoteIP;
        m_remotePort = server ? s.getLocalPort() : s.getPort();
        m_sequence = sequence;
    }

    private static class Pipe {
        SocketMessage send;
        SocketMessage recv;
        int sends;
        int recvs;
        boolean sending;
    }

    private static Pipe getPipe(Socket s) {
        synchronized (s_pipes) {
            Pipe p = (Pipe) s_pipes.get(s);
            if (p == null) {
                s_pipes.put(s, p = new Pipe());
            }
            return p;
        }
    }

    public static SocketMessage getSend(Socket s) {
        Pipe p = getPipe(s);
        synchronized (p) {
            if (p.send == null || !p.sending) {
                p.send = new SocketMessage(s, ++p.sends);
                p.sending = true;
            }
            s_lastSend.set(p.send);
            return p.send;
        }
    }

    public static SocketMessage getRecv(Socket s) {
        Pipe p = getPipe(s);
        synchronized (p) {
            if (p.recv == null || p.sending) {
                p.recv = new SocketMessage(s, ++p.recvs);
                p.sending = false;
            }
            s_lastRecv.set(p.recv);
            return p.recv;
        }
    }

    public static void clearPipe(Socket s) {
        s_pipes.remove(s);
    }

    public static SocketMessage getLastSend() {
        SocketMessage m = (SocketMessage) s_lastSend.get();
        return m != null ? m : new SocketMessage();
    }

    public static SocketMessage getLastRecv() {
        SocketMessage m = (SocketMessage) s_lastRecv.get();
        return m != null ? m : new SocketMessage();
    }

    public synchronized void addBytesSent(byte[] b, int off, int len) {
        addHead(b, off, len);
        m_bytesSent += len;
    }

    public synchronized void addBytesReceived(byte[] b, int off, int len) {
        addHead(b, off, len);
        m_bytesReceived += len;
    }

    private void addHead(byte[] b, int off, int len) {
        int n = Math.min(len, HEAD_SIZE - m_head.length);
        if (n > 0) {
            byte[] h = new byte[m_head.length + n];
            System.arraycopy(m_head, 0, h, 0, m_head.length);
            System.arraycopy(b, off, h, m_head.length, n);
            m_head = h;
        }
    }

    public long getBytesSent() {
        return m_bytesSent;
    }

    public long getBytesReceived() {
        return m_bytesReceived;
    }

    public boolean isEmpty() {
        return m_bytesSent == 0 && m_bytesReceived == 0;
    }

    public String getLocalIP() {
        return m_localIP;
    }

    public int getLocalPort() {
        return m_localPort;
    }

    public String getRemoteIP() {
        return m_remoteIP;
    }

    public int getRemotePort() {
        return m_remotePort;
    }

    public String getLocal() {
        return m_localIP + ":" + m_localPort;
    }

    public String getRemote() {
        return m_remoteIP + ":" + m_remotePort;
    }

    public String getSource() {
        return getLocal();
    }

    public String getTarget() {
        return getRemote();
    }

    private String hash() {
        int h = 0;
        for (int i = 0; i < m_head.length; i++) {
            h = 31 * h + m_head[i];
        }
        return getLocal() + "-" + getRemote() + "-" + m_sequence + "-" + Integer.toHexString(h);
    }

    public String sendHash() {
        return hash();
    }

    public String receiveHash() {
        return hash();
    }

    public boolean equalsSend(SocketMessage o) {
        return o != null && hash().equals(o.hash()) && m_bytesSent == o.m_bytesSent;
    }

    public boolean equalsRecv(Object o) {
        return o instanceof SocketMessage && hash().equals(((SocketMessage) o).hash())
                && m_bytesReceived == ((SocketMessage) o).m_bytesReceived;
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String toString() {
        return getLocal() + " -> " + getRemote() + " #" + m_sequence;
    }
}
