package com.obvelor.lisa.dynexec.rmi;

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
 * Issue 15: an RMI step looks up a remote object in an RMI registry started here and calls its method.
 */
class RMITestNodeTest {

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
        File f = new File(RMITestNodeTest.class.getResource("rmi.tst").toURI());
        TestCase tc = TestCase.loadTestCase(TestCase.openTestCaseDoc(f.getPath()), null);
        ((RMITestNode) tc.getNode("rmi")).setRmiName("rmi://localhost:" + port + "/greeter");
        tc.addToLaunchState("who", "world");
        TestExec ts = new TestExec(tc, "run", null, 1, 0);
        ts.getTestEventMgr().addListener(e -> events.add(e.getEventId()), TestEvent.noFilter, true);
        tc.executeTest(ts);
        return ts;
    }

    @Test
    void callsTheRemoteMethodAndKeepsItsResult() throws Exception {
        int port = freePort();
        Registry r = LocateRegistry.createRegistry(port);
        Greeter g = who -> "Hello " + who;
        try {
            r.bind("greeter", UnicastRemoteObject.exportObject(g, 0));
            TestExec ts = run(port);
            assertEquals("Hello world", ts.getStateValue("answer"));
            assertTrue(events.contains(TestEvent.EVENT_NORMALEND));
        } finally {
            UnicastRemoteObject.unexportObject(g, true);
            UnicastRemoteObject.unexportObject(r, true);
        }
    }

    @Test
    void aRefusedConnectionEndsTheTestInError() throws Exception {
        run(freePort());
        assertTrue(events.contains(TestEvent.EVENT_TESTRUNERROR));
        assertTrue(events.contains(TestEvent.EVENT_ABEND));
        assertFalse(events.contains(TestEvent.EVENT_NORMALEND));
    }
}
