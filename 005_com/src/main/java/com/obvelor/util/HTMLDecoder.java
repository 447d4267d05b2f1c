package com.obvelor.util;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Turns HTML/XML character references (named, decimal and hex) back into the characters they stand for.
 */
public final class HTMLDecoder {

    private HTMLDecoder() {
    }

    /**
     * @return the text with its entities decoded; null for null
     */
    @SuppressWarnings("deprecation")
    public static String decodeHtml(String encoded) {
        if (encoded == null) {
            return null;
        }
        // HTML 4 names cover the XML ones except &apos;, which is turned into its number first.
        return StringEscapeUtils.unescapeHtml4(encoded.replace("&apos;", "&#39;"));
    }
}
