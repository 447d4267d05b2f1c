package com.obvelor.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * URL encoding of texts (form encoding, UTF-8).
 */
public final class HttpHelpers {

    private static final String UTF8 = "UTF-8";

    private HttpHelpers() {
    }

    public static String encodeString(String s) throws UnsupportedEncodingException {
        return s == null ? null : URLEncoder.encode(s, UTF8);
    }

    public static String decodeString(String s) throws UnsupportedEncodingException {
        return s == null ? null : URLDecoder.decode(s, UTF8);
    }
}
