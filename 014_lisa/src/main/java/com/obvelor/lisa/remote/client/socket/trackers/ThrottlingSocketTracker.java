package com.obvelor.lisa.remote.client.socket.trackers;

import com.obvelor.lisa.remote.client.socket.SocketTracker;

import java.net.Socket;

/**
 * Slows sends and receives down to the set number of bytes per second; 0 means no limit.
 */
public class ThrottlingSocketTracker extends SocketTracker {

    private volatile int m_inboundBytesPerSec;

    private volatile int m_outboundBytesPerSec;

    public void setInboundBytesPerSec(int bytesPerSec) {
        m_inboundBytesPerSec = bytesPerSec;
    }

    public void setOutboundBytesPerSec(int bytesPerSec) {
        m_outboundBytesPerSec = bytesPerSec;
    }

    protected void onSend(Socket s, byte[] b, int off, int len) {
        delay(len, m_outboundBytesPerSec);
    }

    protected void onReceive(Socket s, byte[] b, int off, int len) {
        delay(len, m_inboundBytesPerSec);
    }

    private static void delay(int len, int bytesPerSec) {
        if (bytesPerSec <= 0 || len <= 0) return;
        try {
            Thread.sleep(len * 1000L / bytesPerSec);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
