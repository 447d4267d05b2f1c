package com.obvelor.lisa.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestExec;

/**
 * Issue 20: a test case runs another test case as its sub-process step, handing it a parameter and taking a
 * property back.
 */
class ExecSubProcessNodeTest {

    @Test
    void runsTheSubTestCaseWithItsParametersAndSavesItsPropertyBack() throws Exception {
        File tst = new File(getClass().getResource("subprocess.tst").toURI());
        TestCase tc = TestCase.loadTestCase(TestCase.openTestCaseDoc(tst.getPath()), null);
        TestExec ts = new TestExec(tc, "run", null, 1, 0);
        List<Integer> events = new ArrayList<>();
        ts.getTestEventMgr().addListener(e -> events.add(e.getEventId()), TestEvent.noFilter, true);
        tc.executeTest(ts);

        assertEquals("mars", ts.getStateValue("copy"));
        assertEquals("Hello mars", ts.getLastResponse());
        assertTrue(events.contains(TestEvent.EVENT_NORMALEND));
        assertFalse(events.contains(TestEvent.EVENT_ABEND));
    }
}
