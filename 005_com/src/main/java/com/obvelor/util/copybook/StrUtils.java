package com.obvelor.util.copybook;

import com.google.common.base.CharMatcher;
import com.google.common.base.Strings;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.lang.StringUtils;

public class StrUtils
{
	/**
	 * Uppercase digits, so output looks like "0A" and never "0a".
	 */
	private static final String HEXES = "0123456789ABCDEF";

	/**
	 * Expects an even number of hex digits. An odd length reads past the end and throws, and a
	 * non-hex character gives -1 and corrupts that byte without an error. Both cases are accepted.
	 */
	public static byte[] hexStringToByteArray(String s) {
		int len = s.length();
		// Two characters per byte, e.g. "0AFF" gives 2 bytes {0x0A, 0xFF}.
		byte[] data = new byte[len / 2];

		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) +
					Character.digit(s.charAt(i + 1), 16));
		}

		return data;
	}

	public static String byteArrayToHexString(byte[] raw) {
		// A null array gives a null string, not an empty one.
		return byteArrayToHexString(raw, raw == null ? 0 : raw.length);
	}

	public static String byteArrayToHexString(final byte[] raw, final int len) {
		if (raw == null) {
			return null;
		}

		final char[] hex = new char[2 * len];
		int i = 0, j = 0;
		byte b;

		for (i = 0; i < len; i++, j += 2) {
			b = raw[i];
			// Masking stops sign extension, e.g. byte -1 (0xFF) gives "FF".
			hex[j] = HEXES.charAt((b & 0xF0) >> 4);
			hex[j + 1] = HEXES.charAt(b & 0x0F);
		}

		return new String(hex);
	}

	/**
	 * Construct a String representation of the bytes encoded by the encoding Thread Local
	 * 
	 * @param bytes to encode
	 * @param encoding thread local string encoding
	 * 
	 * @return encoded String representation of the bytes[]
	 */
	public static String encodedString(final byte[] bytes, ThreadLocal<String> encoding)
			throws UnsupportedEncodingException {
		return encodedString(bytes, encoding.get());
	}

	/**
	 * Construct a String representation of the bytes encoded by the provided string encoding
	 * 
	 * @param bytes to encode
	 * @param enc String encoding type
	 * 
	 * @return encoded String representation of the bytes[]
	 */
	public static String encodedString(final byte[] bytes, String enc)
			throws UnsupportedEncodingException {
		// A blank encoding falls back to the platform default charset, so results can differ
		// between machines.
		return StringUtils.isNotBlank(enc) ? new String(bytes, enc) : new String(bytes);
	}

	/**
	 * Construct a byte[] of the String str represented by the encoded created from the Thread
	 * Local string encoding
	 * 
	 * @param str to encode
	 * @param encoding thread local string encoding
	 * 
	 * @return byte[] representing the encoded str string
	 */
	public static byte[] encodedBytes(String str, ThreadLocal<String> encoding)
			throws UnsupportedEncodingException {
		return encodedBytes(str, encoding.get());
	}

	/**
	 * Construct a byte[] of the String str represented by the encoded created from the provided
	 * string encoding
	 * 
	 * @param str to encode
	 * @param enc string encoding
	 * 
	 * @return byte[] representing the encoded str string
	 */
	public static byte[] encodedBytes(String str, String enc)
			throws UnsupportedEncodingException {
		return StringUtils.isNotBlank(enc) ? str.getBytes(enc) : str.getBytes();
	}

	/**
	 * Computes the MD5 Sum of the provided byte array
	 * 
	 * @param b byte array to compute sum
	 * 
	 * @return String variable representing the hex string of the MD5 Sum
	 */
	public static String md5Sum(byte[] b) throws NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("MD5");

		digest.update(b);

		byte[] hash = digest.digest();

		return byteArrayToHexString(hash);
	}

	public static String insureTrailingSlash(String path) {
		String pathSlash = path;

		if (StringUtils.isNotBlank(pathSlash) &&
				StringUtils.lastIndexOf(pathSlash, "/") != (pathSlash.length() - 1)) {
			pathSlash = pathSlash + "/";
		}

		return pathSlash;
	}

	/**
	 * Look at a string to determine whether it looks like Base 64 data or not.
	 * 
	 * @param str the string to check
	 * @return true if every character is a Base 64 character
	 */
	public static boolean looksLikeBase64(String str)
	{
		CharMatcher b64Matcher =
				CharMatcher.inRange('a', 'z')
						.or(CharMatcher.inRange('A', 'Z'))
						.or(CharMatcher.inRange('0', '9'))
						.or(CharMatcher.anyOf("+/="));

		// Only checks the character set, not length or where the padding is, so "abc" passes. An
		// empty string also returns true.
		return (b64Matcher.matchesAllOf(str));
	}

	/**
	 * Determine if the providing string is an empty string or has White Space *only*; otherwise, false.<br>
	 * <blockquote>
	 * <code>
	 * 		System.out.println(StrUtils.isEmpty("") ); // OUTPUT: true
	 * 		System.out.println(StrUtils.isEmpty(" \n\t")); // OUTPUT: true
	 * 		System.out.println(StrUtils.isEmpty("foo")); // OUTPUT: false
	 * 		System.out.println(StrUtils.isEmpty("foo bar")); // OUTPUT: false
	 * 		System.out.println(StrUtils.isEmpty(null)); // OUTPUT: true
	 * </code>
      * </blockquote>
	 * @param str the string to check
	 * @return true if null or empty string or only whitespace in the string
	 */
	public static boolean isEmpty(String str) {
		// Null, empty or whitespace-only input is treated as empty, unlike StringUtils.isEmpty
		// which counts whitespace as content.
		return CharMatcher.WHITESPACE.negate().matchesAnyOf(Strings.nullToEmpty(str)) ? false : true;
	}

}
