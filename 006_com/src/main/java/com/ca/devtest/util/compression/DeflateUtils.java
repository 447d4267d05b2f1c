package com.ca.devtest.util.compression;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * "deflate" compression of whole bodies, either wrapped in the ZLIB header and checksum of
 * RFC 1950 or raw (RFC 1951), as HTTP peers send both.
 */
public final class DeflateUtils {

    private DeflateUtils() {
    }

    /**
     * Deflates with the ZLIB wrapper (RFC 1950).
     */
    public static byte[] compress(byte[] data) throws IOException {
        return compress(data, true);
    }

    /**
     * Deflates the data; with zlibWrapped false only the raw deflate stream is written.
     */
    public static byte[] compress(byte[] data, boolean zlibWrapped) throws IOException {
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, !zlibWrapped);
        try {
            deflater.setInput(data);
            deflater.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            while (!deflater.finished()) {
                int n = deflater.deflate(buf);
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            deflater.end();
        }
    }

    /**
     * Inflates a ZLIB-wrapped or a raw deflate stream, telling them apart by the ZLIB header.
     */
    public static byte[] decompress(byte[] data) throws IOException {
        Inflater inflater = new Inflater(!isRFC1950Compliant(data));
        try {
            inflater.setInput(data);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                if (n == 0) {
                    if (inflater.needsDictionary()) {
                        throw new IOException("Deflate stream needs a preset dictionary");
                    }
                    if (inflater.needsInput()) {
                        break;
                    }
                }
                out.write(buf, 0, n);
            }
            if (!inflater.finished() && out.size() == 0 && data.length > 0) {
                throw new IOException("Truncated or invalid deflate stream");
            }
            return out.toByteArray();
        } catch (DataFormatException e) {
            throw new IOException(e.getMessage(), e);
        } finally {
            inflater.end();
        }
    }

    /**
     * True when the data starts with a ZLIB header (RFC 1950): compression method 8 with a window
     * of at most 32K, and a check value making the first two bytes a multiple of 31.
     */
    public static boolean isRFC1950Compliant(byte[] data) {
        if (data == null || data.length < 2) {
            return false;
        }
        int cmf = data[0] & 0xff;
        int flg = data[1] & 0xff;
        return (cmf & 0x0f) == 8 && (cmf >> 4) <= 7 && ((cmf << 8) | flg) % 31 == 0;
    }
}
