package com.obvelor.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 hashes of texts, as the password checks compare them.
 */
public final class SHA2 {

    private SHA2() {
    }

    /**
     * @param text the text to hash, as bytes in the encoding
     * @param encoding the encoding of the text and of the hash returned
     * @return the SHA-256 digest of the text, its bytes read in the encoding
     */
    public static String createHash(String text, String encoding) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        return new String(md.digest(text.getBytes(encoding)), encoding);
    }
}
