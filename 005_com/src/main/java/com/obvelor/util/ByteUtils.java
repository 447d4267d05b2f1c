package com.obvelor.util;

import java.nio.charset.Charset;

/**
 * Byte array helpers for logging.
 */
public final class ByteUtils {

    private static final int PER_LINE = 16;

    private ByteUtils() {
    }

    /**
     * A hex dump of the bytes, 16 to a line: the offset, the bytes in hex, and the bytes as
     * characters of the given character set (other than printable characters shown as '.'). An
     * unknown character set name falls back to the platform default.
     */
    public static String getPrettyPrintBytesToHexString(byte[] bytes, String charsetName) {
        if (bytes == null) {
            return "null";
        }
        Charset cs = EncodingUtils.safeCharsetValue(charsetName);
        StringBuilder sb = new StringBuilder(bytes.length * 4 + 16);
        for (int off = 0; off < bytes.length; off += PER_LINE) {
            int n = Math.min(PER_LINE, bytes.length - off);
            sb.append(String.format("%08X  ", off));
            for (int i = 0; i < PER_LINE; i++) {
                if (i < n) {
                    sb.append(String.format("%02X ", bytes[off + i] & 0xff));
                } else {
                    sb.append("   ");
                }
            }
            sb.append(' ');
            for (int i = 0; i < n; i++) {
                String s = new String(bytes, off + i, 1, cs);
                char c = s.isEmpty() ? '.' : s.charAt(0);
                sb.append(Character.isISOControl(c) || c == '\uFFFD' ? '.' : c);
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}
