package com.ca.lisa.core.ssl.asset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRuns;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A keystore asset, under the trust manager and SSL context assets of a RabbitMQ connection asset, is read
 * from the test case, saved, loaded and opened by the send step run by the engine: the step's TLS connection trusts
 * the local server through it. A missing keystore file fails the step as KeyStoreAsset defines.
 */
class KeyStoreAssetTest {

    @TempDir
    File dir;

    private final byte[] received = new byte[4];

    private TestExec run(String keystore, KeyStore serverKeys) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(serverKeys, "secret".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        try (SSLServerSocket server = (SSLServerSocket) ssl.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread t = new Thread(() -> {
                try (Socket s = server.accept()) {
                    new DataInputStream(s.getInputStream()).readFully(received);
                } catch (Exception e) {
                    // nothing received
                }
            });
            t.start();
            File copy = new File(dir, "copy.tst");
            TestRuns.load(getClass(), "tls-send.tst").save(copy.getPath());
            TestCase tc = TestCase.loadTestCase(TestCase.openTestCaseDoc(copy.getPath()), null);
            TestExec ts = new TestExec(tc, "run", null, 1, 0);
            ts.setStateValue("port", String.valueOf(server.getLocalPort()));
            ts.setStateValue("keystore", keystore);
            ts.setStateValue("keystorePassword", "secret");
            tc.executeTest(ts);
            server.close();
            t.join(5000);
            return ts;
        }
    }

    private KeyStore serverKeys(File file) throws Exception {
        KeyStore ks = TestRuns.serverKeys();
        try (OutputStream out = new FileOutputStream(file)) {
            ks.store(out, "secret".toCharArray());
        }
        return ks;
    }

    @Test
    void theStepsTlsConnectionTrustsTheServerThroughTheKeyStoreAsset() throws Exception {
        File file = new File(dir, "trust.p12");
        run(file.getPath(), serverKeys(file));

        assertEquals("AMQP", new String(received, "US-ASCII"));
    }

    @Test
    void aMissingKeyStoreFileFailsTheStep() throws Exception {
        TestExec ts = run(new File(dir, "missing.p12").getPath(), serverKeys(new File(dir, "server.p12")));

        assertInstanceOf(FileNotFoundException.class, ((LisaException) ts.getLastResponse()).getCaught());
        assertEquals(0, received[0]);
    }
}
