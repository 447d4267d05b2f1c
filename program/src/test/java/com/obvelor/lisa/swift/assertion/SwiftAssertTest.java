package com.obvelor.lisa.swift.assertion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestNodeLogger;
import com.obvelor.lisa.test.TestRuns;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The SWIFT assertion of a test case accepts a valid MT message and fires on a broken one. */
class SwiftAssertTest {

    private static List<String> run(boolean broken) throws Exception {
        TestCase tc = TestRuns.load(SwiftAssertTest.class, "swift.tst");
        TestNodeLogger msg = (TestNodeLogger) tc.getNode("msg");
        if (broken)
            msg.setExtendedLog(msg.getExtendedLog().replace(":32A:", ":99Z:"));
        List<String> steps = new ArrayList<>();
        TestRuns.run(tc, null, steps);
        return steps;
    }

    @Test
    void acceptsAValidMessageAndRejectsABrokenOne() throws Exception {
        assertEquals(Arrays.asList("msg", "end"), run(false));
        assertEquals(Arrays.asList("msg", "fail"), run(true));
    }
}
