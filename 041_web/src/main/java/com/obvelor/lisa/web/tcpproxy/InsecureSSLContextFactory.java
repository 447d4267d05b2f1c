package com.obvelor.lisa.web.tcpproxy;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes SSL contexts for a recording proxy: they present the given keys and accept the
 * certificates of any peer, since the proxy sits between a client and a server it does not know
 * in advance. Optionally the validity dates of the peer certificates are checked.
 */
public class InsecureSSLContextFactory {

    private static final Logger log = LoggerFactory.getLogger(InsecureSSLContextFactory.class);

    private final KeyManager[] keyManagers;

    public InsecureSSLContextFactory(KeyManager[] keyManagers) {
        this.keyManagers = keyManagers;
    }

    /**
     * @param checkExpiry refuse peer certificates outside their validity dates
     * @param checkCrl revocation lists are not consulted by this factory; a request for it is logged
     */
    public SSLContext create(final boolean checkExpiry, boolean checkCrl) throws CreateException {
        if (checkCrl) {
            log.info("Certificate revocation lists are not checked by the proxy");
        }
        TrustManager tm = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                check(chain);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                check(chain);
            }

            private void check(X509Certificate[] chain) throws CertificateException {
                if (checkExpiry && chain != null) {
                    for (X509Certificate c : chain) {
                        c.checkValidity();
                    }
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(keyManagers, new TrustManager[] { tm }, new SecureRandom());
            return ctx;
        } catch (GeneralSecurityException e) {
            throw new CreateException("Could not create the SSL context", e);
        }
    }

    public static class CreateException extends Exception {
        private static final long serialVersionUID = 1L;

        public CreateException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
