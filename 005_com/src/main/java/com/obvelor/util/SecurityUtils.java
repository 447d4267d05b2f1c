package com.obvelor.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Key store and SSL context helpers. Failures are logged and answered with null.
 */
public final class SecurityUtils {

    private static final Log log = LogFactory.getLog(SecurityUtils.class);

    /**
     * Trust managers that accept every certificate chain, for test endpoints with self-signed
     * certificates.
     */
    public static final TrustManager[] TRUST_EVERYONE_MANAGERS = new TrustManager[] { new X509TrustManager() {
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    } };

    private static final String[] TYPES = { "JKS", "PKCS12" };

    private SecurityUtils() {
    }

    /**
     * Loads the key store file as JKS, else as PKCS12.
     *
     * @return the key store, or null when the file cannot be loaded as either
     */
    public static KeyStore loadKeyStore(String file, char[] password) {
        for (String type : TYPES) {
            KeyStore ks = loadKeyStore(type, file, password);
            if (ks != null) {
                return ks;
            }
        }
        return null;
    }

    /**
     * @return the key store of the given type, or null when the file cannot be loaded as that type
     */
    public static KeyStore loadKeyStore(String type, String file, char[] password) {
        if (StrUtil.isEmpty(file)) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            KeyStore ks = KeyStore.getInstance(type);
            ks.load(in, password);
            return ks;
        } catch (Exception e) {
            log.debug("Cannot load " + file + " as a " + type + " key store", e);
            return null;
        }
    }

    /**
     * @return "JKS" or "PKCS12", whichever loads the file with the password; null when neither does
     */
    public static String getKeyStoreType(String file, String password) {
        char[] pw = password == null ? new char[0] : password.toCharArray();
        for (String type : TYPES) {
            if (loadKeyStore(type, file, pw) != null) {
                return type;
            }
        }
        return null;
    }

    /**
     * @return the wanted alias when the key store holds it, else the first alias of a key entry,
     *         else null
     */
    public static String determineAlias(KeyStore keyStore, String wanted) {
        try {
            if (!StrUtil.isEmpty(wanted) && keyStore.containsAlias(wanted)) {
                return wanted;
            }
            for (Enumeration<String> e = keyStore.aliases(); e.hasMoreElements();) {
                String alias = e.nextElement();
                if (keyStore.isKeyEntry(alias)) {
                    return alias;
                }
            }
        } catch (KeyStoreException e) {
            log.warn("Cannot read the aliases of the key store", e);
        }
        return null;
    }

    /**
     * @return the key managers for the key store's keys, or null when they cannot be made
     */
    public static KeyManager[] getKeyManagers(KeyStore keyStore, char[] keyPassword) {
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, keyPassword);
            return kmf.getKeyManagers();
        } catch (Exception e) {
            log.warn("Cannot make key managers for the key store", e);
            return null;
        }
    }

    /**
     * @return a TLS context with the given managers, or null when it cannot be made
     */
    public static SSLContext getSSLContext(KeyManager[] keyManagers, TrustManager[] trustManagers) {
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(keyManagers, trustManagers, null);
            return ctx;
        } catch (Exception e) {
            log.warn("Cannot make an SSL context", e);
            return null;
        }
    }
}
