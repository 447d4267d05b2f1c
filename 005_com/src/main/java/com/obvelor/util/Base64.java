package com.obvelor.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Base64 encoding and decoding. The encoded text breaks its lines every 76 characters unless
 * {@link #DONT_BREAK_LINES} is given; decoding skips line breaks and other non-alphabet characters.
 */
public class Base64 {

    /** No options: plain encoding with line breaks. */
    public static final int NO_OPTIONS = 0;

    /** Gzip the data before encoding it. */
    public static final int GZIP = 2;

    /** Do not break the encoded text into lines. */
    public static final int DONT_BREAK_LINES = 8;

    private static final int MAX_LINE_LENGTH = 76;

    private static final byte[] NEW_LINE = { '\n' };

    private Base64() {
    }

    public static String encodeBytes(byte[] source) {
        return encodeBytes(source, NO_OPTIONS);
    }

    public static String encodeBytes(byte[] source, int options) {
        byte[] data = source;
        if ((options & GZIP) != 0) {
            data = gzip(source);
        }
        java.util.Base64.Encoder encoder = (options & DONT_BREAK_LINES) != 0
                ? java.util.Base64.getEncoder()
                : java.util.Base64.getMimeEncoder(MAX_LINE_LENGTH, NEW_LINE);
        return new String(encoder.encode(data), StandardCharsets.US_ASCII);
    }

    /**
     * Decodes Base64 text; returns null for null text.
     */
    public static byte[] decode(String s) {
        if (s == null) {
            return null;
        }
        return java.util.Base64.getMimeDecoder().decode(s.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Decodes Base64 text and, when the decoded bytes are gzip data, returns them unzipped.
     * Other bytes are returned as decoded. Returns null for null text.
     */
    public static byte[] decodeAndUnzip(String s) {
        byte[] bytes = decode(s);
        if (bytes == null || bytes.length < 4 || (bytes[0] & 0xff) != 0x1f || (bytes[1] & 0xff) != 0x8b) {
            return bytes;
        }
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            return in.readAllBytes();
        } catch (IOException e) {
            // not gzip data after all: keep the decoded bytes
            return bytes;
        }
    }

    /**
     * Serializes the object and encodes the bytes.
     */
    public static String encodeObject(Serializable obj) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(baos)) {
            oos.writeObject(obj);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return encodeBytes(baos.toByteArray());
    }

    /**
     * Decodes the text (unzipping gzip data) and reads the serialized object from it; returns null
     * when the text is null or holds no readable object.
     */
    public static Object decodeToObject(String s) {
        byte[] bytes = decodeAndUnzip(s);
        if (bytes == null) {
            return null;
        }
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return ois.readObject();
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Encodes the contents of the file; returns null when the file cannot be read.
     */
    public static String encodeFromFile(String filename) {
        try {
            return encodeFromFile(filename, NO_OPTIONS);
        } catch (IOException e) {
            return null;
        }
    }

    public static String encodeFromFile(String filename, int options) throws IOException {
        return encodeBytes(Files.readAllBytes(Paths.get(filename)), options);
    }

    private static byte[] gzip(byte[] source) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(baos)) {
            gz.write(source);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return baos.toByteArray();
    }
}
