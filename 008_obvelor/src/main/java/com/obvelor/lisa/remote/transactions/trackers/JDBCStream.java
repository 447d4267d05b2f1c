/*
 * Captures data read through a source into two separate buffers, one for raw bytes and one for
 * characters, and on commit returns whichever holds more. Each capture method first checks its
 * range, then returns at once if the static guard counter is above zero, and otherwise wraps its
 * write in a guard increment and decrement. When the source is a byte array, its whole content is
 * copied in at construction.
 */
package com.obvelor.lisa.remote.transactions.trackers;

import com.obvelor.lisa.remote.utils.IntThreadLocal;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.lang.ref.WeakReference;

public class JDBCStream {
    /**
     * Shared by all instances; while it is positive, every capture method returns without writing.
     */
    private static final IntThreadLocal s_guard = new IntThreadLocal();

    /**
     * Held weakly so this stream does not keep its source reachable.
     */
    private WeakReference m_source;
    private ByteArrayOutputStream m_baos = new ByteArrayOutputStream();
    private StringWriter m_writer = new StringWriter();

    public JDBCStream(Object source) {
        m_source = new WeakReference(source);
        if (source instanceof byte[]) {
            byte[] content = (byte[]) source;
            m_baos.write(content, 0, content.length);
        }
    }

    public void read(int i) {
        // ignore the end-of-input marker
        if (i < 0) {
            return;
        }
        // Skip the call while another capture holds the guard; the finally block restores the
        // count even if a write throws.
        if (s_guard.get() > 0) {
            return;
        }
        s_guard.increment();
        try {
            // fill in the bytes/characters
            m_baos.write(i);
            // The same int also goes to the character buffer, where only its low 16 bits become
            // one char.
            m_writer.write(i);
        } finally {
            s_guard.decrement();
        }
    }

    public void read(byte[] b, int off, int len) {
        // ignore out-of-range requests
        if (off < 0 || off > b.length || len < 0 || off + len > b.length) {
            return;
        }

        if (s_guard.get() > 0) {
            return;
        }
        s_guard.increment();
        try {
            // fill in the bytes
            m_baos.write(b, off, len);
        } finally {
            s_guard.decrement();
        }
    }

    public void read(char[] c, int off, int len) {
        // ignore out-of-range requests
        if (off < 0 || off > c.length || len < 0 || off + len > c.length) {
            return;
        }

        if (s_guard.get() > 0) {
            return;
        }
        s_guard.increment();
        try {
            // fill in the characters
            m_writer.write(c, off, len);
        } finally {
            s_guard.decrement();
        }
    }

    /**
     * Positions are 1-based, so off 1 with len 3 copies b[0..2]; off 0, or off - 1 + len past
     * b.length, drops the call.
     */
    public void getBytes(byte[] b, long off, int len) {
        // ignore out-of-range requests; off is 1-based
        if (off < 1 || off - 1 > b.length || len < 0 || off - 1 + len > b.length) {
            return;
        }

        if (s_guard.get() > 0) {
            return;
        }
        s_guard.increment();
        try {
            // fill in the bytes
            m_baos.write(b, (int) off - 1, len);
        } finally {
            s_guard.decrement();
        }
    }

    public void getSubstring(String str, long off, int len) {
        // ignore out-of-range requests; off is 1-based
        if (off < 1 || off - 1 > str.length() || len < 0 || off - 1 + len > str.length()) {
            return;
        }

        if (s_guard.get() > 0) {
            return;
        }
        s_guard.increment();
        try {
            // fill in the characters
            m_writer.write(str, (int) off - 1, len);
        } finally {
            s_guard.decrement();
        }

    }

    /**
     * Compares the byte count against the char count: 5 bytes against a 3-char string returns the
     * byte array, and a tie returns the string, so a stream with nothing captured commits as an
     * empty string.
     */
    public Object commit() {
        // return whichever form captured more content
        byte[] rawBytes = m_baos.toByteArray();
        String rawString = m_writer.toString();
        if (rawBytes.length > rawString.length()) {
            return rawBytes;
        } else {
            return rawString;
        }
    }
}
