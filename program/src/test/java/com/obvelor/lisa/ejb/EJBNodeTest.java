package com.obvelor.lisa.ejb;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.obvelor.lisa.dynexec.rmi.RMITestNodeTest;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRuns;

/**
 * An EJB step looks its bean up through JNDI backed by an RMI registry started here and calls it.
 */
class EJBNodeTest {

    private final List<Integer> events = new ArrayList<>();

    private TestExec run(int port) throws Exception {
        TestCase tc = TestRuns.load(getClass(), "ejb.tst");
        tc.addToLaunchState("port", String.valueOf(port));
        tc.addToLaunchState("who", "world");
        return TestRuns.run(tc, events, null);
    }

    @Test
    void looksTheBeanUpAndCallsIt() throws Exception {
        RMITestNodeTest.greets("Greeter", this::run, events);
    }

    /** A step saved with a home class name keeps it, so the home is narrowed to it after a reload. */
    @Test
    void theHomeClassNameIsSaved() {
        EJBNode n = new EJBNode();
        n.setJndiName("Greeter");
        n.setHomeClassName("demo.GreeterHome");
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        n.writeSubXML(pw);
        pw.flush();
        assertTrue(sw.toString().contains("<homeClassName>demo.GreeterHome</homeClassName>"), sw.toString());
    }

    @Test
    void aRefusedConnectionSendsTheTestToItsErrorStep() throws Exception {
        run(TestRuns.freePort());
        assertTrue(events.contains(TestEvent.EVENT_ERROR));
        assertTrue(events.contains(TestEvent.EVENT_ABEND));
        assertFalse(events.contains(TestEvent.EVENT_NORMALEND));
    }
}
