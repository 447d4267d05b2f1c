package com.obvelor.lisa.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvelor.util.SecurityUtils;

import java.io.DataInputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

/**
 * A server on the helper's known protocols (as the VSE listeners set them) and a client socket set up by the
 * helper (as VSE live invocations and the recording proxy do) agree on a protocol when https.protocols is unset.
 */
class SSLSocketFactoryHelperTest {

    @Test
    void theKnownProtocolsCarryAHandshake() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        KeyPair kp = g.generateKeyPair();
        X500Name name = new X500Name("CN=localhost");
        long now = System.currentTimeMillis();
        Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(now - 60000), new Date(now + 3600000), name, kp.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
        KeyStore ks = KeyStore.getInstance("pkcs12");
        ks.load(null, null);
        ks.setKeyEntry("server", kp.getPrivate(), "secret".toCharArray(), new Certificate[] {cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "secret".toCharArray());
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);
        SSLContext clientContext = SecurityUtils.getSSLContext(null, SecurityUtils.TRUST_EVERYONE_MANAGERS);
        byte[] received = new byte[4];

        try (SSLServerSocket server = (SSLServerSocket) serverContext.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setEnabledProtocols(SSLSocketFactoryHelper.KNOWN_PROTOCOLS);
            Thread t = new Thread(() -> {
                try (Socket s = server.accept()) {
                    new DataInputStream(s.getInputStream()).readFully(received);
                } catch (Exception e) {
                    // nothing received
                }
            });
            t.start();
            try (SSLSocket client = (SSLSocket) clientContext.getSocketFactory().createSocket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
                SSLSocketFactoryHelper.setupSocket(client);
                client.getOutputStream().write("ping".getBytes("US-ASCII"));
                client.getOutputStream().flush();
            } catch (Exception e) {
                // the server reads nothing
            }
            t.join(5000);
        }

        assertEquals("ping", new String(received, "US-ASCII"));
    }
}
