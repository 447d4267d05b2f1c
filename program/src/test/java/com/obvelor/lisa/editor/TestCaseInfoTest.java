package com.obvelor.lisa.editor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;

import org.junit.jupiter.api.Test;

/**
 * Renaming the step that is the final step keeps the final step reference on it.
 */
class TestCaseInfoTest {

    @Test
    void renamingTheFinalStepRenamesTheFinalStepReference() throws Exception {
        TestCaseInfo tci;
        try (InputStream in = getClass().getResourceAsStream("/com/obvelor/lisa/test/run-sample.tst")) {
            String xml = new String(in.readAllBytes(), "UTF-8").replace("<id>run-sample</id>", "<id>run-sample</id><finalNode>log</finalNode>");
            tci = TestCaseInfo.createTestCaseInfo(TestCaseInfo.createTestCase(new java.io.ByteArrayInputStream(xml.getBytes("UTF-8")), "run-sample.tst", null));
        }
        assertTrue(tci.getTestCaseXML().contains("<finalNode>log</finalNode>"));

        tci.findNode("log").setName("say");

        String saved = tci.getTestCaseXML();
        assertTrue(saved.contains("<finalNode>say</finalNode>"), saved);
        assertFalse(saved.contains("<finalNode>log</finalNode>"), saved);
    }
}
