package com.obvelor.lisa.remote.transactions.extensions.qc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers of the QC REST client.
 */
public class IOUtils {

    /**
     * Reads a stream to its end and closes it.
     */
    public static byte[] fromStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1;) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    /**
     * Writes the bytes to the stream.
     */
    public static void toStream(OutputStream out, byte[] data) throws IOException {
        out.write(data);
    }
}
