/*
 * Non-instantiable holder for a password-hashing helper that uses the same SHA2 call and UTF-8
 * encoding as AddUser, so hashes from either path match for the same cleartext.
 */
package com.obvelor.lisa.acl.utils;

import com.obvelor.util.SHA2;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public class Utils {

    private Utils() {
    }

    /**
     * 
     * @param cleartextPassword
     * @return hash of cleartextPassword
     * @throws NoSuchAlgorithmException
     * @throws UnsupportedEncodingException
     */
    public static String hashPassword(String cleartextPassword) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        return SHA2.createHash(cleartextPassword, "UTF-8");
    }
}
