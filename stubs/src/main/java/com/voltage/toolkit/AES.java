package com.voltage.toolkit;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the Voltage SecureData toolkit (commercial, native, served by no registry). AES-CBC
 * with a 256-bit key derived (SHA-256) from identity and credentials instead of one fetched from the
 * key server; Protect puts the 16-byte IV before the cipher text, Access takes it from there.
 */
public class AES {
	private final SecretKeySpec key;
	private final byte[] iv;

	public AES(LibraryContext ctx, String identity, String authMethod, String authInfo, int cipherType, byte[] iv, int mode) throws ToolkitException {
		if (ctx == null)
			throw new ToolkitException(1, "No library context");
		this.key = new SecretKeySpec(FPE.digest(identity + '\n' + authMethod + '\n' + authInfo), "AES");
		this.iv = iv;
	}

	public byte[] Protect(byte[] plain) throws ToolkitException {
		try {
			byte[] v = iv;
			if (v == null) {
				v = new byte[16];
				new SecureRandom().nextBytes(v);
			}
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(v));
			byte[] body = c.doFinal(plain);
			byte[] out = Arrays.copyOf(v, 16 + body.length);
			System.arraycopy(body, 0, out, 16, body.length);
			return out;
		} catch (GeneralSecurityException e) {
			throw new ToolkitException(4, e.getMessage());
		}
	}

	public byte[] Access(byte[] cipher) throws ToolkitException {
		if (cipher == null || cipher.length < 32)
			throw new ToolkitException(18, "VT_ERROR_INVALID_INPUT_LENGTH");
		try {
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(Arrays.copyOf(cipher, 16)));
			return c.doFinal(cipher, 16, cipher.length - 16);
		} catch (GeneralSecurityException e) {
			throw new ToolkitException(4, e.getMessage());
		}
	}
}
