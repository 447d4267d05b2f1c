package com.obvelor.lisa.dynexec.rmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import com.obvelor.lisa.test.TestRuns;

/**
 * Issue 15: an RMI step looks up a remote object in an RMI registry started here and calls its method.
 */
public class RMITestNodeTest {

    public interface Greeter extends Remote {
        String greet(String who) throws RemoteException;
    }

    public interface Run {
        TestExec at(int port) throws Exception;
    }

    /** Binds a greeter as name in an RMI registry on a free port; the run against that port keeps its answer. */
    public static void greets(String name, Run run, List<Integer> events) throws Exception {
        int port = TestRuns.freePort();
        Registry r = LocateRegistry.createRegistry(port);
        Greeter g = who -> "Hello " + who;
        try {
            r.bind(name, UnicastRemoteObject.exportObject(g, 0));
            TestExec ts = run.at(port);
            assertEquals("Hello world", ts.getStateValue("answer"));
            assertTrue(events.contains(TestEvent.EVENT_NORMALEND));
        } finally {
            UnicastRemoteObject.unexportObject(g, true);
            UnicastRemoteObject.unexportObject(r, true);
        }
    }

    private final List<Integer> events = new ArrayList<>();

    private TestExec run(int port) throws Exception {
        TestCase tc = TestRuns.load(getClass(), "rmi.tst");
        ((RMITestNode) tc.getNode("rmi")).setRmiName("rmi://localhost:" + port + "/greeter");
        tc.addToLaunchState("who", "world");
        return TestRuns.run(tc, events, null);
    }

    @Test
    void callsTheRemoteMethodAndKeepsItsResult() throws Exception {
        greets("greeter", this::run, events);
    }

    @Test
    void aRefusedConnectionEndsTheTestInError() throws Exception {
        run(TestRuns.freePort());
        assertTrue(events.contains(TestEvent.EVENT_TESTRUNERROR));
        assertTrue(events.contains(TestEvent.EVENT_ABEND));
        assertFalse(events.contains(TestEvent.EVENT_NORMALEND));
    }
}
