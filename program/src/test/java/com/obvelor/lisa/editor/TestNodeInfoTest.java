package com.obvelor.lisa.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.obvelor.lisa.test.TestRuns;

/**
 * Duplicating a step under a new name leaves the steps that lead to the original alone.
 */
class TestNodeInfoTest {

    @Test
    void duplicatingAStepKeepsTheStepsThatLeadToTheOriginal() throws Exception {
        TestCaseInfo tci = TestCaseInfo.createTestCaseInfo(TestRuns.load(TestRuns.class, "run-sample.tst"));
        TestNodeInfo copy = tci.findNode("log").duplicate("log copy");

        assertEquals("log copy", copy.getName());
        assertEquals("log", tci.findNode("read").getNextNodeName());
    }
}
