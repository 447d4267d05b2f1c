package com.obvelor.lisa.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRuns;

/**
 * A test case runs another test case as its sub-process step, handing it a parameter and taking a
 * property back.
 */
class ExecSubProcessNodeTest {

    @Test
    void runsTheSubTestCaseWithItsParametersAndSavesItsPropertyBack() throws Exception {
        List<Integer> events = new ArrayList<>();
        TestExec ts = TestRuns.run(TestRuns.load(getClass(), "subprocess.tst"), events, null);

        assertEquals("mars", ts.getStateValue("copy"));
        assertEquals("Hello mars", ts.getLastResponse());
        assertTrue(events.contains(TestEvent.EVENT_NORMALEND));
        assertFalse(events.contains(TestEvent.EVENT_ABEND));
    }
}
