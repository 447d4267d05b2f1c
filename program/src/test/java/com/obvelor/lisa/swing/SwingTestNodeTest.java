package com.obvelor.lisa.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.obvelor.lisa.swing.common.testactions.MouseSwingTestAction;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestRuns;

/**
 * Issue 20: a Swing-application step read from its .tst; a click while no test program runs fails the step
 * to its exception step.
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
}
