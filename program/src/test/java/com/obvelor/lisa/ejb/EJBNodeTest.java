package com.obvelor.lisa.ejb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestExec;

/**
 * Issue 15: an EJB step looks its bean up through JNDI backed by an RMI registry started here and calls it.
 */
class EJBNodeTest {

    public interface Greeter extends Remote {
        String greet(String who) throws RemoteException;
    }

    private final List<Integer> events = new ArrayList<>();

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private TestExec run(int port) throws Exception {
        File f = new File(EJBNodeTest.class.getResource("ejb.tst").toURI());
        TestCase tc = TestCase.loadTestCase(TestCase.openTestCaseDoc(f.getPath()), null);
        tc.addToLaunchState("port", String.valueOf(port));
        tc.addToLaunchState("who", "world");
        TestExec ts = new TestExec(tc, "run", null, 1, 0);
        ts.getTestEventMgr().addListener(e -> events.add(e.getEventId()), TestEvent.noFilter, true);
        tc.executeTest(ts);
        return ts;
    }

    @Test
    void looksTheBeanUpAndCallsIt() throws Exception {
        int port = freePort();
        Registry r = LocateRegistry.createRegistry(port);
        Greeter g = who -> "Hello " + who;
        try {
            r.bind("Greeter", UnicastRemoteObject.exportObject(g, 0));
            TestExec ts = run(port);
            assertEquals("Hello world", ts.getStateValue("answer"));
            assertTrue(events.contains(TestEvent.EVENT_NORMALEND));
        } finally {
            UnicastRemoteObject.unexportObject(g, true);
            UnicastRemoteObject.unexportObject(r, true);
        }
    }

    @Test
    void aRefusedConnectionSendsTheTestToItsErrorStep() throws Exception {
        run(freePort());
        assertTrue(events.contains(TestEvent.EVENT_ERROR));
        assertTrue(events.contains(TestEvent.EVENT_ABEND));
        assertFalse(events.contains(TestEvent.EVENT_NORMALEND));
    }
}
