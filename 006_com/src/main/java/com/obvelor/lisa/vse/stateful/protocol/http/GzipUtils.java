/*
 * Compresses and decompresses whole byte arrays in memory with the JDK gzip streams. When an
 * IOException occurs, it returns the input array instead of throwing. unGzip drains a
 * GZIPInputStream through getBodyBytes, and gZip writes through a GZIPOutputStream into a byte
 * buffer. The class keeps no state besides its logger.
 */
package com.obvelor.lisa.vse.stateful.protocol.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class use to GZIP/UnGZIP data.
 *
 */

public class GzipUtils {

    private static final Logger log = LoggerFactory.getLogger(GzipUtils.class);

    /**
     * Input that is not gzip data makes the stream throw, and the original array comes back
     * unchanged, so the result alone does not show whether anything was decompressed.
     */
    public static byte[] unGzip(byte body[]) {
        byte[] tmpBody = body;
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(body);
            GZIPInputStream gzip = new GZIPInputStream(bais);
            try {
                tmpBody = getBodyBytes(gzip);
            } finally {
                gzip.close();
            }
        } catch (IOException ioe) {
            log.warn(ioe.getMessage());
            log.warn(ioe.getStackTrace().toString());
            tmpBody = body;
        }
        return tmpBody;
    }

    public static byte[] gZip(byte body[]) {
        byte[] tmpBody = body;
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(body.length);
            try {
                GZIPOutputStream gZipped = new GZIPOutputStream(outputStream);
                try {
                    gZipped.write(body);
                } finally {
                    // Closing writes the gzip trailer, so it has to happen before the buffer is
                    // read in the outer finally block.
                    gZipped.close();
                }
            } catch (IOException e) {
                log.warn("Unable to compress data.");
            } finally {
                outputStream.close();
                // Even empty input produces a gzip header and trailer, so the input array is
                // returned only when nothing at all was written.
                tmpBody = (outputStream.size() > 0 ? outputStream.toByteArray() : body);
            }
        } catch (IOException ioe) {
            log.warn(ioe.getMessage());
        }
        return tmpBody;
    }

    /**
     * This method is only required is the content is in GZIP format.
     *
     * @param gzip - content that is in GZIP format
     * @return byte[]
     */

    private static byte[] getBodyBytes(FilterInputStream gzip) throws IOException {
        ByteArrayOutputStream szBuffer = new ByteArrayOutputStream();
        byte[] body = null;
        byte[] tByte = new byte[1024];
        while (true) {
            int iLength = gzip.read(tByte, 0, 1024);
            // read returns -1 at end of stream, which ends the loop; each chunk holds at most 1024
            // bytes.
            if (iLength <= 0)
                break;
            szBuffer.write(tByte, 0, iLength);
        }
        body = szBuffer.toByteArray();
        return body;
    }

    /**
     * This constructor should never be called.
     */
    private GzipUtils() {
    }
}
