package com.obvelor.lisa.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.net.NetConstants;
import com.obvelor.lisa.swing.common.testactions.MouseSwingTestAction;
import com.obvelor.lisa.swing.server.SwingTestProgramManager;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRuns;

/**
 * A Swing-application step read from its .tst; a click while no test program runs fails the step
 * to its exception step. With a display, the engine launches a Swing program under its RMI agent, types
 * into a field and clicks a button there, an assertion reads the field back, and a click on an unknown
 * component goes to the step's exception step.
 */
class SwingTestNodeTest {

    @Test
    void aClickWithNoTestProgramRunningGoesToTheExceptionStep() throws Exception {
        TestCase tc = TestRuns.load(getClass(), "click.tst");
        MouseSwingTestAction click = (MouseSwingTestAction) ((SwingTestNode) tc.getNode("click")).getSwingTestAction();
        assertEquals("OK", click.getComponentId().getText());

        List<String> steps = new ArrayList<>();
        List<Integer> events = new ArrayList<>();
        TestRuns.run(tc, events, steps);

        assertEquals(List.of("click", "notRunning", "end"), steps);
        assertTrue(events.contains(TestEvent.EVENT_NODEFAILED));
    }

    @Test
    void aSwingProgramIsDrivenOverRmi() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless() || System.getenv("DISPLAY") == null, "no display");
        System.setProperty("lisa.net.bindToAddress", "127.0.0.1");
        if (!NetConstants.isPrimaryNameSet())
            NetConstants.setOurPrimaryName(new ServiceName("127.0.0.1", TestRuns.freePort(), "test"));
        System.setProperty("lisa.rmi.registry.port", String.valueOf(TestRuns.freePort()));
        TestCase tc = TestRuns.load(getClass(), "form.tst");
        List<String> steps = new ArrayList<>();
        List<String> failures = new ArrayList<>();
        TestExec ts = TestRuns.exec(tc, null, steps);
        ts.getTestEventMgr().addListener(e -> {
            if (e.getEventId() == TestEvent.EVENT_NODEFAILED)
                failures.add(e.getLongDesc());
        }, TestEvent.noFilter, true);
        ts.setStateValue("classpath", System.getProperty("java.class.path"));
        try {
            tc.executeTest(ts);
        } finally {
            SwingTestProgramManager.getInstance().destroyTestProgramProcess();
            System.clearProperty("lisa.rmi.registry.port");
        }

        assertEquals(List.of("launch", "type", "ok", "read", "unknown", "notFound", "end"), steps, String.valueOf(failures));
        assertEquals(1, failures.size());
        assertTrue(failures.get(0).contains("ComponentNotFoundException"), failures.get(0));
    }

    @Test
    void aStepWhoseActionCannotBeReadFailsToLoad() {
        assertThrows(TestDefException.class, () -> TestRuns.load(getClass(), "broken.tst"));
    }

    @Test
    void aComponentMethodCallThatFailsIsReportedOnce() throws Exception {
        List<String> steps = new ArrayList<>();
        List<Integer> events = new ArrayList<>();
        TestRuns.run(TestRuns.load(getClass(), "invoke.tst"), events, steps);

        assertEquals(List.of("invoke", "noProxy", "end"), steps);
        assertEquals(1, events.stream().filter(e -> e == TestEvent.EVENT_NODEFAILED).count());
    }

    @Test
    void aProgramOrAppletThatCannotBeLaunchedLeavesNoResponse() throws Exception {
        for (String tst : List.of("launch-fails.tst", "applet-fails.tst")) {
            List<String> steps = new ArrayList<>();
            List<Integer> events = new ArrayList<>();
            TestExec ts;
            try {
                ts = TestRuns.run(TestRuns.load(getClass(), tst), events, steps);
            } finally {
                SwingTestProgramManager.getInstance().destroyTestProgramProcess();
            }

            assertEquals(List.of("launch", "end"), steps, tst);
            assertTrue(events.contains(TestEvent.EVENT_NODEFAILED), tst);
            assertNull(ts.getLastResponse(), tst);
        }
    }
}
