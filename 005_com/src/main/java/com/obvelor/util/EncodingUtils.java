package com.obvelor.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Character set helpers.
 */
public final class EncodingUtils {

    /** The character set used when none is given: the platform default. */
    public static final Charset DEFAULT_CHARSET = Charset.defaultCharset();

    private EncodingUtils() {
    }

    /**
     * @return the named character set, or {@link #DEFAULT_CHARSET} when the name is empty, not
     *         valid or not supported
     */
    public static Charset safeCharsetValue(String name) {
        return safeCharsetValue(name, DEFAULT_CHARSET);
    }

    /**
     * @return the named character set, or the given default (which may be null) when the name is
     *         empty, not valid or not supported
     */
    public static Charset safeCharsetValue(String name, Charset def) {
        if (StrUtil.isEmpty(name)) {
            return def;
        }
        try {
            return Charset.forName(name.trim());
        } catch (IllegalArgumentException e) {
            // IllegalCharsetNameException and UnsupportedCharsetException are both of this kind
            return def;
        }
    }

    /**
     * The file name part of a Content-Disposition header ({@code filename="..."}). A name with
     * characters outside printable ASCII is sent percent-encoded in UTF-8: as {@code filename="..."}
     * to Internet Explorer, which reads it that way, and as {@code filename*=UTF-8''...} (RFC 6266)
     * to other browsers.
     */
    public static String getFileNameAsHTTPAttr(String userAgent, String fileName) {
        String name = fileName == null ? "" : fileName;
        boolean plain = true;
        for (int i = 0; i < name.length() && plain; i++) {
            char c = name.charAt(i);
            plain = c >= 0x20 && c < 0x7f && c != '"' && c != '\\';
        }
        if (plain) {
            return "filename=\"" + name + "\"";
        }
        String encoded;
        try {
            encoded = URLEncoder.encode(name, StandardCharsets.UTF_8.name()).replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        String ua = userAgent == null ? "" : userAgent;
        if (ua.contains("MSIE") || ua.contains("Trident")) {
            return "filename=\"" + encoded + "\"";
        }
        return "filename*=UTF-8''" + encoded;
    }
}
