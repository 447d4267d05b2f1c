package com.obvelor.lisa.swift.assertion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNodeLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Issue 19: the SWIFT assertion of a test case accepts a valid MT message and fires on a broken one. */
class SwiftAssertTest {

    private static List<String> run(boolean broken) throws Exception {
        File tst = new File(SwiftAssertTest.class.getResource("swift.tst").toURI());
        TestCase tc = TestCase.loadTestCase(TestCase.openTestCaseDoc(tst.getPath()), null);
        TestNodeLogger msg = (TestNodeLogger) tc.getNode("msg");
        if (broken)
            msg.setExtendedLog(msg.getExtendedLog().replace(":32A:", ":99Z:"));
        List<String> steps = new ArrayList<>();
        TestExec ts = new TestExec(tc, "run", null, 1, 0);
        ts.getTestEventMgr().addListener(e -> {
            if (e.getEventId() == TestEvent.EVENT_NODEEXEC)
                steps.add(e.getShortDesc());
        }, TestEvent.noFilter, true);
        tc.executeTest(ts);
        return steps;
    }

    @Test
    void acceptsAValidMessageAndRejectsABrokenOne() throws Exception {
        assertEquals(Arrays.asList("msg", "end"), run(false));
        assertEquals(Arrays.asList("msg", "fail"), run(true));
    }
}
