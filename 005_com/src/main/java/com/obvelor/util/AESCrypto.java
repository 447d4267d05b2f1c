/*
 * Encrypts strings with AES under one fixed 16-byte key, built once into a static SecretKeySpec,
 * and carries the ciphertext as lowercase hex text. Each encrypt has a matching decrypt. Text must
 * be decrypted with the same charset choice it was encrypted with: the one-argument pair uses the
 * platform default charset, and the two-argument pair uses a named one. The OrEcho methods wrap
 * the default-charset pair and return their input unchanged on any failure.
 */
package com.obvelor.util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * Perform AES encryption of strings to and from hex text.
 */

public class AESCrypto {

	private static final byte[] KEY = new byte[] {
		0,0,0,0,0,0,0,0,
		0,0,0,0,0,0,0,0
	};
	/**
	 * Built once from KEY and shared by every method; a 16-byte key means AES-128.
	 */
	private static final SecretKeySpec SECRET_KEY_SPEC = 
		new SecretKeySpec(KEY, "AES");
	
	public static String encrypt(String message)
		throws NoSuchAlgorithmException, NoSuchPaddingException, 
			InvalidKeyException, BadPaddingException,
			IllegalBlockSizeException{
		if (message == null) {
			message = "";
		}
		// A new Cipher is made per call because Cipher instances hold state and are not
		// thread-safe; the bare "AES" name takes the provider's default mode and padding.
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, SECRET_KEY_SPEC);
		// With the standard provider's default padding, a 5-byte message fills one 16-byte block,
		// which becomes 32 hex characters.
		byte[] encrypted = cipher.doFinal(message.getBytes());
		return new String(Hex.encodeHex(encrypted));
	}
	
	public static String decrypt(String encrypted)
		throws BadPaddingException, IllegalBlockSizeException,
			NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, DecoderException {
		// Throws DecoderException on odd-length or non-hex input and NullPointerException on null,
		// whereas encrypt turns null into the empty string.
		byte[] encryptedBytes = Hex.decodeHex(encrypted.toCharArray());

		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, SECRET_KEY_SPEC);
		byte[] original = cipher.doFinal(encryptedBytes);
		return new String(original);
	}

	public static String encrypt(String message, String charsetName)
		throws NoSuchAlgorithmException, NoSuchPaddingException, 
			InvalidKeyException, BadPaddingException,
			IllegalBlockSizeException,
			UnsupportedEncodingException{
		if (message == null) {
			message = "";
		}
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, SECRET_KEY_SPEC);
		byte[] encrypted = cipher.doFinal(message.getBytes(charsetName));
		return new String(Hex.encodeHex(encrypted));
	}
	
	public static String decrypt(String encrypted, String charsetName)
		throws BadPaddingException, IllegalBlockSizeException,
			NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, DecoderException,
			UnsupportedEncodingException {
		final byte[] encryptedBytes = Hex.decodeHex(encrypted.toCharArray());
		final Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, SECRET_KEY_SPEC);
		byte[] original = cipher.doFinal(encryptedBytes);
		return new String(original, charsetName);
	}

	/**
	 * @return the message encrypted, or the message itself when it cannot be encrypted
	 */
	public static String encryptOrEcho(String message) {
		try {
			return encrypt(message);
		} catch (Exception e) {
			// Any exception returns the input as given; a null message never fails here, since
			// encrypt encrypts it as the empty string.
			return message;
		}
	}

	/**
	 * @return the text decrypted, or the text itself when it is not encrypted text
	 */
	public static String decryptOrEcho(String encrypted) {
		if (encrypted == null)
			return null;
		try {
			return decrypt(encrypted);
		} catch (Exception e) {
			// Non-hex text, odd length or a padding failure all end here, so plain text is echoed
			// back.
			return encrypted;
		}
	}

	public static void main(String[] args)
		throws Exception {
		String message = "this ia a same erdgsdf";
		System.out.println(message);
		String enc = encrypt(message);
		System.out.println(enc);
		System.out.println(decrypt(enc));
	}
	

	
}
