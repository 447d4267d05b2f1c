package com.obvelor.lisa.ws.net;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.obvelor.lisa.dynexec.axis.CallPreparedCallback;
import com.obvelor.lisa.dynexec.axis.WebServiceNode;
import com.obvelor.lisa.http.SSLInfo;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRuns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Hashtable;

import javax.net.ssl.SSLSocketFactory;

import org.apache.axis.client.Call;
import org.apache.axis.components.net.BooleanHolder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Axis keeps one secure socket factory for all threads, as the web service steps of parallel test runs use it.
 */
class LisaSecureSocketFactoryTest {

    static class SharedFactory extends LisaSecureSocketFactory {
        SharedFactory() {
            super(new Hashtable());
        }

        SSLSocketFactory current() {
            return sslFactory;
        }
    }

    /** commons-ssl reads java.home/lib/security/cacerts once and cannot read this JDK's store; a PEM store lets it start. */
    @BeforeAll
    static void trustStoreOfCommonsSsl(@TempDir File home) throws Exception {
        Class.forName("org.apache.commons.ssl.JavaImpl");
        KeyStore ks = TestRuns.serverKeys();
        File cacerts = new File(home, "lib/security/cacerts");
        cacerts.getParentFile().mkdirs();
        Files.write(cacerts.toPath(), ("-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(ks.getCertificate("server").getEncoded())
                + "\n-----END CERTIFICATE-----\n").getBytes(StandardCharsets.US_ASCII));
        String javaHome = System.getProperty("java.home");
        System.setProperty("java.home", home.getPath());
        try {
            Class.forName("org.apache.commons.ssl.TrustMaterial");
        } finally {
            System.setProperty("java.home", javaHome);
        }
    }

    @Test
    void aStepCertificateLeavesTheSharedFactoryToOtherThreads(@TempDir File dir) throws Exception {
        File keys = new File(dir, "client.p12");
        try (OutputStream out = new FileOutputStream(keys)) {
            TestRuns.serverKeys().store(out, "secret".toCharArray());
        }
        SSLInfo stepSsl = new SSLInfo(keys.getPath(), "secret", "secret", "server");
        CallPreparedCallback step = new CallPreparedCallback() {
            public SSLInfo getSSLInfo() { return stepSsl; }
            public void finalCallProcessing(TestExec ts, Call c, CallPreparedCallback cb) { }
            public void postCallProcessing(TestExec ts, Call c) { }
            public boolean isWsiBSPCompliant() { return false; }
            public String getJarName() { return null; }
        };
        SharedFactory factory = new SharedFactory();
        factory.initFactory();
        SSLSocketFactory shared = factory.current();

        // a server that takes the connection but never answers the handshake holds the step's call open
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(10000);
            Thread stepThread = new Thread(() -> {
                WebServiceNode.setupCallCallback(step, TestExec.makeSimpleTestExec());
                try {
                    factory.create("127.0.0.1", server.getLocalPort(), new StringBuffer(), new BooleanHolder(false)).close();
                } catch (Exception e) {
                    // the server closes without a handshake
                } finally {
                    WebServiceNode.setupCallCallback(null, null);
                }
            });
            stepThread.start();
            try (Socket held = server.accept()) {
                // what a call of another thread, without step SSL info, would go out with now
                assertSame(shared, factory.current());
            }
            stepThread.join(10000);
        }
        assertSame(shared, factory.current());
    }
}
