package com.obvelor.util;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;

import org.apache.log4j.Category;

/**
 * This class provides signature support: creating and verifying signatures
 * with keys from a key store.
 */

public class SignatureSupport {
	static private Category cat = Category
			.getInstance("com.obvelor.util.SignatureSupport");

	public static final String ALGOR = "MD5withRSA";

	/*
	 * The key store we are loading is of the default key store type and has a
	 * password.
	 */

	public static KeyStore loadKeyStore(String ksFileName, String kspasswd) {
		KeyStore ks = null;
		InputStream is = null;
		try {
			is = StreamHelp.fileOpener(ksFileName);
			// Get an instance of the default keystore implementation
			ks = KeyStore.getInstance(KeyStore.getDefaultType());
			// Get the keystore password
			char[] pwd = makePassword(kspasswd);
			// Read the keystore
			ks.load(is, pwd);
			if (cat.isDebugEnabled()) {
				cat.debug("KeyStore loaded and has " + ks.size() + " keys");
			}
		} catch (Exception ex) {
			cat.error("Couldn't read key store", ex);
		} finally {
			StreamHelp.close(is);
		}
		return ks;
	}

	/*
	 * To generate a signature a key store needs be loaded
	 */

	public static String generateSignature(String keyStoreFName,
			String keyStorePassword, String keyName, String privateKeyPass,
			String ofData) {
		KeyStore ks = loadKeyStore(keyStoreFName, keyStorePassword);
		String s = generateSignature(ks, keyName, privateKeyPass, ofData);
		ks = null;
		return s;
	}

	public static String generateSignature(KeyStore ks, String keyName,
			String privateKeyPass, String ofData) {
		try {
			char[] pwd = makePassword(privateKeyPass);
			// Read my private key from the keystore
			PrivateKey pk = (PrivateKey) ks.getKey(keyName, pwd);
			// Instantiate a new signature obj and assign it params
			Signature s = Signature.getInstance(ALGOR);
			s.initSign(pk);
			// Update the signature with the plaintext data
			s.update(ofData.getBytes("UTF-8"));
			// Sign the data
			byte[] sig = s.sign();
			return new String(org.apache.commons.codec.binary.Base64.encodeBase64(sig));
		} catch (Exception ex) {
			cat.error("Generating signature", ex);
			return new String();
		}
	}

	/*
	 * verifying a signature needs a key store as well not just a public key
	 * because we want to ensure we have a valid certificate. Currently this is
	 * implemented as loading the whole key store, used with caution
	 */

	public static boolean verifyDataSigned(String keyStoreFName,
			String keyStorePassword, String pubKeyAlias, String sig,
			String ofData) {
		KeyStore ks = loadKeyStore(keyStoreFName, keyStorePassword);
		boolean v = verifyDataSigned(ks, pubKeyAlias, sig, ofData);
		ks = null;
		return v;
	}

	public static boolean verifyDataSigned(KeyStore ks, String pubKeyAlias,
			String sig, String ofData) {
		try {
			// Load the signature
			byte[] signature = org.apache.commons.codec.binary.Base64.decodeBase64(sig.getBytes());
			// verify it with the public key of the pubKeyAlias
			Certificate c = ks.getCertificate(pubKeyAlias);
			PublicKey pk = c.getPublicKey();
			// Signature object and initialize it with the public key
			Signature s = Signature.getInstance(ALGOR);
			s.initVerify(pk);
			// Update and verify the data
			s.update(ofData.getBytes("UTF-8"));
			boolean r = s.verify(signature);
			if (cat.isDebugEnabled()) {
				if (r) {
					cat.debug("verify says sig is valid");
				} else {
					cat.debug("verify says data INVALID");
				}
			}
			return r;
		} catch (Exception ex) {
			cat.error("Error verifying signature", ex);
			return false;
		}
	}

	// Make char[] from String, return null for null string

	static char[] makePassword(String pass) {
		char[] pwd = null;
		if (pass == null) {
			pwd = null;
		} else {
			pwd = new char[pass.length()];
			pass.getChars(0, pass.length(), pwd, 0);
		}
		return pwd;
	}
}
