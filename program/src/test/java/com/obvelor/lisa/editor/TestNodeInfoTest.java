package com.obvelor.lisa.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;

import org.junit.jupiter.api.Test;

/**
 * Issue 46: duplicating a step under a new name leaves the steps that lead to the original alone.
 */
class TestNodeInfoTest {

    @Test
    void duplicatingAStepKeepsTheStepsThatLeadToTheOriginal() throws Exception {
        TestCaseInfo tci;
        try (InputStream in = getClass().getResourceAsStream("/com/obvelor/lisa/test/run-sample.tst")) {
            tci = TestCaseInfo.createTestCaseInfo(TestCaseInfo.createTestCase(in, "run-sample.tst", null));
        }
        TestNodeInfo copy = tci.findNode("log").duplicate("log copy");

        assertEquals("log copy", copy.getName());
        assertEquals("log", tci.findNode("read").getNextNodeName());
    }
}
