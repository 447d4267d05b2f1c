package com.voltage.toolkit;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for the Voltage SecureData toolkit (commercial, native, served by no registry).
 * Format-preserving encryption by a keyed, position-dependent shift inside each character class
 * (digits stay digits, upper- and lower-case letters stay so, other characters are kept): the key
 * stream is SHA-256 over identity, format and credentials. Access undoes Protect. The vendor's
 * cipher alphabets are not reproduced.
 */
public class FPE {
	private final byte[] key;
	private final int mode;

	public FPE(LibraryContext ctx, int flags, String identity, int format, String formatSpec, String authMethod, String authInfo, int mode) throws ToolkitException {
		if (ctx == null)
			throw new ToolkitException(1, "No library context");
		this.key = digest(identity + '\n' + format + '\n' + formatSpec + '\n' + authMethod + '\n' + authInfo);
		this.mode = mode;
	}

	static byte[] digest(String s) throws ToolkitException {
		try {
			return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new ToolkitException(2, e.getMessage());
		}
	}

	public String Protect(String plain) throws ToolkitException {
		if (mode != (int) LibraryContext.MODE_PROTECT)
			throw new ToolkitException(3, "Not opened for protect");
		return shift(plain, 1);
	}

	public String Access(String cipher) throws ToolkitException {
		if (mode != (int) LibraryContext.MODE_ACCESS)
			throw new ToolkitException(3, "Not opened for access");
		return shift(cipher, -1);
	}

	private String shift(String s, int dir) throws ToolkitException {
		if (s == null)
			throw new ToolkitException(17, "VT_ERROR_INVALID_INPUT");
		char[] out = s.toCharArray();
		for (int i = 0; i < out.length; i++) {
			int k = (key[i % key.length] & 0xff) + i / key.length;
			char c = out[i];
			if (c >= '0' && c <= '9')
				out[i] = (char) ('0' + Math.floorMod(c - '0' + dir * k, 10));
			else if (c >= 'A' && c <= 'Z')
				out[i] = (char) ('A' + Math.floorMod(c - 'A' + dir * k, 26));
			else if (c >= 'a' && c <= 'z')
				out[i] = (char) ('a' + Math.floorMod(c - 'a' + dir * k, 26));
		}
		return new String(out);
	}

	public void delete() {
	}
}
