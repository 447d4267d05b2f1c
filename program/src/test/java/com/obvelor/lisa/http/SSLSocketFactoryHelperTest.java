package com.obvelor.lisa.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvelor.lisa.test.TestRuns;
import com.obvelor.util.SecurityUtils;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;

/**
 * A server on the helper's known protocols (as the VSE listeners set them) and a client socket set up by the
 * helper (as VSE live invocations and the recording proxy do) agree on a protocol when https.protocols is unset.
 */
class SSLSocketFactoryHelperTest {

    @Test
    void theKnownProtocolsCarryAHandshake() throws Exception {
        KeyStore ks = TestRuns.serverKeys();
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
