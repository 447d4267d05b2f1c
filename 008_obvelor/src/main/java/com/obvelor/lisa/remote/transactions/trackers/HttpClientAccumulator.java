/*
 * Collects the bytes handed to its read calls in an in-memory buffer, and on commit returns them
 * decoded as a string.
 */
package com.obvelor.lisa.remote.transactions.trackers;

import java.io.ByteArrayOutputStream;

public class HttpClientAccumulator extends AbstractAccumulator {
    private ByteArrayOutputStream m_baos = new ByteArrayOutputStream();

    public HttpClientAccumulator() {
    }

    public void read(int i) {
        // A negative value, such as -1 at end of stream, is skipped.
        if (i > -1) {
            m_baos.write(i);
        }
    }

    public void read(byte[] b, int off, int len) {
        if (len > 0) {
            m_baos.write(b, off, len);
        }
    }

    public String commit() {
        return m_baos.toString();
    }
}
