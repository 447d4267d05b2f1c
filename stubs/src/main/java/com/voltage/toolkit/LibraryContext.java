package com.voltage.toolkit;

import java.util.Base64;

/**
 * Stand-in for the Voltage SecureData toolkit (commercial, native, served by no registry). The
 * library context holds the key-server settings; no key server is asked: keys are derived
 * locally (see FPE and AES). Base64 is done with java.util.Base64.
 */
public class LibraryContext {
	public static final long MODE_PROTECT = 1;
	public static final long MODE_ACCESS = 2;
	public static final int BASE64_NO_NEW_LINE = 1;
	public static final int IBSE_AES_CBC = 1;
	private static final int FPE_FORMAT_CUSTOM = 100;

	public LibraryContext(int flags, int options, String keyServerURL, String keyCacheDir, String clientId, String trustStoreDir) {
	}

	public static int getFPE_FORMAT_CUSTOM() {
		return FPE_FORMAT_CUSTOM;
	}

	public byte[] Base64Encode(int flags, byte[] data) {
		if ((flags & BASE64_NO_NEW_LINE) != 0)
			return Base64.getEncoder().encode(data);
		return Base64.getMimeEncoder(64, new byte[] { '\n' }).encode(data);
	}

	public byte[] Base64Decode(int flags, byte[] data) {
		return Base64.getMimeDecoder().decode(data);
	}
}
