package com.obvelor.lisa.remote.utils;

/**
 * Base64 encoding of binary payloads (request bodies, screenshots, serialized arguments) for
 * transport in frames and XML.
 */
public class Base64 {

    private Base64() {
    }

    /** Encodes the bytes in one line of standard Base64; null stays null. */
    public static String encode(byte[] data) {
        if (data == null) return null;
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /** Decodes standard Base64 text; line breaks and other whitespace are ignored. Null stays null. */
    public static byte[] decode(String text) throws java.io.IOException {
        if (text == null) return null;
        try {
            return java.util.Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw new java.io.IOException(e.getMessage(), e);
        }
    }
}
