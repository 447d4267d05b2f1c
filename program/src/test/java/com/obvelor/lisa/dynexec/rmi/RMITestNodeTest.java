package com.obvelor.lisa.dynexec.rmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.obvelor.lisa.coordinator.TestRunner;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRuns;

/**
 * An RMI step looks up a remote object in an RMI registry started here and calls its methods.
 * A test case holding an RMI step runs as L2Runner runs it (staged on a local coordinator, whose run history
 * writes the test case), to its assertion.
 */
public class RMITestNodeTest {

    public interface Greeter extends Remote {
        String greet(String who) throws RemoteException;

        int greetings() throws RemoteException;
    }

    public interface Run {
        TestExec at(int port) throws Exception;
    }

    private interface Use {
        void at(int port) throws Exception;
    }

    private static class Greeting implements Greeter {
        private int n;

        public synchronized String greet(String who) {
            n++;
            return "Hello " + who;
        }

        public synchronized int greetings() {
            return n;
        }
    }

    /** Binds g as name in an RMI registry on a free port while use runs against that port. */
    private static void serve(String name, Greeter g, Use use) throws Exception {
        int port = TestRuns.freePort();
        Registry r = LocateRegistry.createRegistry(port);
        try {
            r.bind(name, UnicastRemoteObject.exportObject(g, 0));
            use.at(port);
        } finally {
            UnicastRemoteObject.unexportObject(g, true);
            UnicastRemoteObject.unexportObject(r, true);
        }
    }

    /** Binds a greeter as name in an RMI registry on a free port; the run against that port keeps its answer. */
    public static void greets(String name, Run run, List<Integer> events) throws Exception {
        serve(name, new Greeting(), port -> {
            TestExec ts = run.at(port);
            assertEquals("Hello world", ts.getStateValue("answer"));
            assertTrue(events.contains(TestEvent.EVENT_NORMALEND));
        });
    }

    private final List<Integer> events = new ArrayList<>();

    private TestExec run(int port) throws Exception {
        TestCase tc = TestRuns.load(getClass(), "rmi.tst");
        ((RMITestNode) tc.getNode("rmi")).setRmiName("rmi://localhost:" + port + "/greeter");
        tc.addToLaunchState("who", "world");
        return TestRuns.run(tc, events, null);
    }

    @Test
    void theRunnerCallsTwoMethodsOfTheRemoteObjectAndPassesTheAssertion(@TempDir File dir) throws Exception {
        Greeting g = new Greeting();
        String xml = Files.readString(Path.of(getClass().getResource("rmi.tst").toURI()));
        assertEquals(0, TestRuns.inRunnerProject(dir, project -> {
            Path tst = Path.of(ProjectManager.getTestsPath(project), "rmi.tst");
            Files.writeString(Path.of(ProjectManager.getConfigsPath(project), "project.config"), "who=world\n");
            int[] exit = new int[1];
            serve("greeter", g, port -> {
                Files.writeString(tst, xml.replace("localhost:1/", "localhost:" + port + "/"));
                exit[0] = TestRunner.runThisTest(TestRunner.stageTest("com.obvelor.lisa.files.1user1cycle.stg",
                        tst.toString(), null, null), 1, null, TestRunner.ExecutionMode.Embedded);
            });
            return exit[0];
        }));
        assertEquals(1, g.greetings());
    }

    @Test
    void aRefusedConnectionEndsTheTestInError() throws Exception {
        run(TestRuns.freePort());
        assertTrue(events.contains(TestEvent.EVENT_TESTRUNERROR));
        assertTrue(events.contains(TestEvent.EVENT_ABEND));
        assertFalse(events.contains(TestEvent.EVENT_NORMALEND));
    }
}
