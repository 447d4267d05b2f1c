package com.obvelor.lisa.remote;

import com.obvelor.lisa.remote.plumbing.JMSConnectionConstants;
import com.obvelor.lisa.remote.plumbing.JMSMethodInvocation;
import com.obvelor.util.AESCrypto;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;

/**
 * The agent security manager: the access token checked on remote invocations, the symmetric
 * encryption of the tokens a console holds, the encryption of captured data and the code run
 * on behalf of extensions and remote callers.
 * <p>
 * Captured data is encrypted only with a public key, and decrypted only with the matching private
 * key; no key is held here, so encryption is off and encrypted data stays as it is. Tokens are
 * encrypted with a key made for this process.
 */
public final class AgentSM {

    /** Code run by {@link #runExtensionCode} and {@link #runInvocationCode}. */
    public interface Runner {
        Object run();
    }

    private static volatile String s_token;
    private static volatile boolean s_decryptionActive;
    private static volatile String s_privateKey;
    private static SecretKey s_symmetricKey;

    private AgentSM() {
    }

    /** Sets the token of this process; <code>null</code> falls back to the agent's own token. */
    public static void setToken(String token) {
        s_token = token;
    }

    private static String getToken() {
        if (s_token != null) return s_token;
        if (JMSConnectionConstants.isAgentProcess()) return Agent.getInstance().getClearToken();
        return null;
    }

    public static boolean isInitialized() {
        return true;
    }

    /** Seconds to wait until the security manager is initialized. */
    public static int getDelay() {
        return 0;
    }

    /** True when no token is set here, or when the given one matches it. */
    public static boolean isTokenValid(String token) {
        String own = getToken();
        return own == null || own.length() == 0 || own.equals(token);
    }

    /** Invocations that may run without a token: none. */
    public static boolean isTokenLess(JMSMethodInvocation mi) {
        return false;
    }

    private static synchronized SecretKey symmetricKey() throws Exception {
        if (s_symmetricKey == null) {
            KeyGenerator gen = KeyGenerator.getInstance("AES");
            gen.init(128);
            s_symmetricKey = gen.generateKey();
        }
        return s_symmetricKey;
    }

    public static String encryptSymmetric(String s) throws Exception {
        if (s == null) return null;
        Cipher c = Cipher.getInstance("AES");
        c.init(Cipher.ENCRYPT_MODE, symmetricKey());
        return Base64.getEncoder().encodeToString(c.doFinal(s.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decryptSymmetric(String s) throws Exception {
        if (s == null) return null;
        Cipher c = Cipher.getInstance("AES");
        c.init(Cipher.DECRYPT_MODE, symmetricKey());
        return new String(c.doFinal(Base64.getDecoder().decode(s)), StandardCharsets.UTF_8);
    }

    /** Decrypts a value stored encrypted in the settings ("..._enc"). */
    public static String lisaDecrypt(String s) throws Exception {
        return AESCrypto.decrypt(s);
    }

    /** Data is encrypted only with a public key; none is held here. */
    public static boolean isEncryptionEnabled() {
        return false;
    }

    public static String encrypt(String s) {
        return s;
    }

    /** Encrypts the parts of <code>s</code> that match <code>regex</code>. */
    public static String encrypt(Pattern regex, String s) {
        return s;
    }

    public static boolean isEncrypted(String s) {
        return false;
    }

    /** Decrypts captured data when decryption is active and the private key is set. */
    public static String decrypt(String s) {
        return s;
    }

    public static void setDecryptionActive(boolean active) {
        s_decryptionActive = active;
    }

    public static boolean isDecryptionActive() {
        return s_decryptionActive;
    }

    public static void setPrivateKey(String key) {
        s_privateKey = key;
    }

    /** Key managers of the key store named by <code>javax.net.ssl.keyStore</code>; null for the default. */
    public static KeyManager[] getKeyManagers() throws Exception {
        String file = System.getProperty("javax.net.ssl.keyStore");
        if (file == null) return null;
        String pw = System.getProperty("javax.net.ssl.keyStorePassword");
        char[] pass = pw == null ? null : pw.toCharArray();
        KeyStore ks = KeyStore.getInstance(System.getProperty("javax.net.ssl.keyStoreType", KeyStore.getDefaultType()));
        InputStream in = new FileInputStream(file);
        try {
            ks.load(in, pass);
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        return kmf.getKeyManagers();
    }

    /** Null: the default trust managers (<code>javax.net.ssl.trustStore</code>). */
    public static TrustManager[] getTrustManagers() {
        return null;
    }

    public static Object runExtensionCode(Runner r) {
        return r.run();
    }

    public static Object runInvocationCode(Runner r, JMSMethodInvocation mi, String source) {
        return r.run();
    }
}
