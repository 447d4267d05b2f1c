/*
 * Hashes a cleartext password with SHA-256 over its UTF-8 bytes and returns the digest as a
 * string; the class holds only static helpers.
 */
package com.obvelor.lisa.acl.standards.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {

	/**
	 * Protected constructor to prevent instantiation.
	 */
	protected HashUtils() {
		// do nothing
	}

	public static String hashPassword(String cleartextPassword) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		String characterEncoding = "UTF-8";
		java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");

		byte[] digestRaw = md.digest(cleartextPassword.getBytes(characterEncoding));

		// Decodes the 32 raw digest bytes with the same UTF-8 charset, so the result is not a hex
		// string.
		return new String(digestRaw, characterEncoding);
	}
}
