package com.obvelor.lisa.remote.transactions.trackers;

import com.obvelor.lisa.remote.transactions.TransactionFrame;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;

/**
 * The traffic of one HttpURLConnection: the bytes written to its output stream (the request
 * body), the response status line and headers, and the bytes read from its input stream (the
 * response body). Only the outermost stream call is recorded, so a stream wrapping another is
 * not counted twice.
 */
public class URLStream extends AbstractAccumulator {
    private static final long serialVersionUID = 1L;

    private final transient TransactionFrame m_frame;
    private final ByteArrayOutputStream m_out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream m_in = new ByteArrayOutputStream();
    private String m_head;
    private int m_readDepth;
    private int m_writeDepth;

    public URLStream(TransactionFrame frame) {
        m_frame = frame;
    }

    public void pushReadDepth() {
        m_readDepth++;
    }

    public void popReadDepth() {
        if (m_readDepth > 0) m_readDepth--;
    }

    public void pushWriteDepth() {
        m_writeDepth++;
    }

    public void popWriteDepth() {
        if (m_writeDepth > 0) m_writeDepth--;
    }

    public synchronized void write(int b) {
        if (m_writeDepth == 0) m_out.write(b);
    }

    public synchronized void write(byte[] b, int off, int len) {
        if (m_writeDepth == 0 && b != null && len > 0) m_out.write(b, off, len);
    }

    public synchronized void read(int b) {
        if (m_readDepth == 0 && b > -1) m_in.write(b);
    }

    public synchronized void read(byte[] b, int off, int len) {
        if (m_readDepth == 0 && b != null && len > 0) m_in.write(b, off, len);
    }

    /** Takes the status line and the response headers of the connection. */
    public synchronized void extract(HttpURLConnection con) {
        StringBuilder sb = new StringBuilder();
        String status = con.getHeaderField(0);
        if (status != null) sb.append(status).append("\r\n");
        for (int i = 1; con.getHeaderFieldKey(i) != null; i++) {
            sb.append(con.getHeaderFieldKey(i)).append(": ").append(con.getHeaderField(i)).append("\r\n");
        }
        m_head = sb.append("\r\n").toString();
    }

    public synchronized boolean isEmpty() {
        return m_head == null && m_in.size() == 0 && m_out.size() == 0;
    }

    /** The response: status line, headers and the body read so far. */
    public synchronized String commit() {
        return (m_head != null ? m_head : "") + m_in.toString();
    }

    /** Puts the request body and the response into the frame when it is sent. */
    public synchronized String deferredCommit() {
        if (m_frame == null) return null;
        if (m_out.size() > 0 && (m_frame.getRequest() == null || m_frame.getRequest().length() == 0)) {
            m_frame.setRequest(m_out.toString());
        }
        String response = commit();
        if (response.length() > 0) m_frame.setResponse(response);
        return response;
    }
}
