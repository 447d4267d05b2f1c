package com.obvelor.lisa.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.obvelor.lisa.swing.common.testactions.MouseSwingTestAction;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestExec;

/**
 * Issue 20: a Swing-application step read from its .tst; a click while no test program runs fails the step
 * to its exception step.
 */
class SwingTestNodeTest {

    @Test
    void aClickWithNoTestProgramRunningGoesToTheExceptionStep() throws Exception {
        File tst = new File(getClass().getResource("click.tst").toURI());
        TestCase tc = TestCase.loadTestCase(TestCase.openTestCaseDoc(tst.getPath()), null);
        MouseSwingTestAction click = (MouseSwingTestAction) ((SwingTestNode) tc.getNode("click")).getSwingTestAction();
        assertEquals("OK", click.getComponentId().getText());

        TestExec ts = new TestExec(tc, "run", null, 1, 0);
        List<String> steps = new ArrayList<>();
        List<Integer> events = new ArrayList<>();
        ts.getTestEventMgr().addListener(e -> {
            events.add(e.getEventId());
            if (e.getEventId() == TestEvent.EVENT_NODEEXEC)
                steps.add(e.getShortDesc());
        }, TestEvent.noFilter, true);
        tc.executeTest(ts);

        assertEquals(List.of("click", "notRunning", "end"), steps);
        assertTrue(events.contains(TestEvent.EVENT_NODEFAILED));
    }
}
