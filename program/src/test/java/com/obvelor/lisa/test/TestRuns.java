package com.obvelor.lisa.test;

import com.ca.l2w.BareTestRegistryImpl;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.coordinator.TestRunner;
import com.obvelor.lisa.net.NetConstants;
import com.obvelor.lisa.remote.BrokerMarker;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.persist.PersistManager;
import com.obvelor.lisa.repo.ProjectManager;

import java.io.File;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.List;

import org.apache.derby.jdbc.EmbeddedDataSource;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * What the tests share: a test case from the resources beside a test class, a run of it, a project as the runner
 * runs one, a free port, a wait for a started program's port, an agent broker, a server's self-signed key.
 */
public final class TestRuns {

    private TestRuns() {
    }

    public static TestCase load(Class<?> near, String resource) throws Exception {
        return TestCase.loadTestCase(TestCase.openTestCaseDoc(new File(near.getResource(resource).toURI()).getPath()), null);
    }

    /** A run of tc, not started, that adds its events' ids to events and the names of its steps run to steps (either may be null). */
    public static TestExec exec(TestCase tc, List<Integer> events, List<String> steps) {
        TestExec ts = new TestExec(tc, "run", null, 1, 0);
        ts.getTestEventMgr().addListener(e -> {
            if (events != null)
                events.add(e.getEventId());
            if (steps != null && e.getEventId() == TestEvent.EVENT_NODEEXEC)
                steps.add(e.getShortDesc());
        }, TestEvent.noFilter, true);
        return ts;
    }

    public static TestExec run(TestCase tc, List<Integer> events, List<String> steps) throws Exception {
        TestExec ts = exec(tc, events, steps);
        tc.executeTest(ts);
        return ts;
    }

    /** What is done with a project while the runner's set-up stands. */
    public interface InProject {
        int with(Project project) throws Exception;
    }

    /**
     * Makes project P in dir and does use with it as TestRunner runs one here: bound to this machine, access control
     * off, the in-process registry; returns what use returns.
     */
    public static int inRunnerProject(File dir, InProject use) throws Exception {
        System.setProperty("lisa.net.bindToAddress", "127.0.0.1");
        System.setProperty("devtest.acl.auth.disabled", "true");
        if (!NetConstants.isPrimaryNameSet())
            NetConstants.setOurPrimaryName(new ServiceName("127.0.0.1", freePort(), "test"));
        TestRunner.initialize();
        Project project = ProjectManager.createNewProject("P", dir.getPath());
        Environment.setTestRegistry(new BareTestRegistryImpl(), false);
        try {
            return use.with(project);
        } finally {
            Environment.disconnectTestRegistry();
            System.clearProperty("devtest.acl.auth.disabled");
        }
    }

    public static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Waits (two minutes at most) until the program listens on port of this machine or has ended. */
    public static void awaitPort(Process program, int port) throws Exception {
        for (int i = 0; i < 240 && program.isAlive(); i++) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception notYet) {
                Thread.sleep(500);
            }
        }
    }

    /** Starts the agent broker in this process on a free port, its store a Derby database in dir; returns its URL. */
    public static String startAgentBroker(File dir) throws Exception {
        System.setProperty("lisa.tmpdir", dir.getPath());
        System.setProperty("activemq.store.dir", dir.getPath());
        EmbeddedDataSource ds = new EmbeddedDataSource();
        ds.setDatabaseName(new File(dir, "db").getPath());
        ds.setCreateDatabase("create");
        BrokerMarker.setDataSource(ds, null);
        String broker = "tcp://127.0.0.1:" + freePort();
        Rules.addProperty("AGENT_BROKER_URL", broker);
        BrokerMarker.startBroker(broker, null);
        PersistManager.getSafeConnection().close();
        return broker;
    }

    /** A key store holding, as "server" with the password "secret", a self-signed key for CN=localhost. */
    public static KeyStore serverKeys() throws Exception {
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
        return ks;
    }
}
