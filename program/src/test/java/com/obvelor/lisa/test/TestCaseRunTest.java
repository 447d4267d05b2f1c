package com.obvelor.lisa.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A test case made of existing steps, a filter and an assertion is read from its .tst file and run by
 * the engine step by step.
 */
class TestCaseRunTest {

    private final List<Integer> events = new ArrayList<>();
    private final List<String> stepsRun = new ArrayList<>();

    private static TestCase load() throws Exception {
        return TestRuns.load(TestCaseRunTest.class, "run-sample.tst");
    }

    @Test
    void runsTheStepsFilterAndAssertionToTheEnd() throws Exception {
        TestExec ts = TestRuns.run(load(), events, stepsRun);

        assertEquals(Arrays.asList("read", "log", "end"), stepsRun);
        assertEquals("world", ts.getStateValue("greeting"));
        assertEquals("world", ts.getStateValue("copy"));
        assertEquals("Hello world", ts.getLastResponse());
        assertTrue(events.containsAll(Arrays.asList(TestEvent.EVENT_START, TestEvent.EVENT_NODERESPONSE,
                TestEvent.EVENT_FILTER_EXECUTED, TestEvent.EVENT_ASSERT_EVALUATED, TestEvent.EVENT_NORMALEND)));
        assertFalse(events.contains(TestEvent.EVENT_ASSERT));
        assertFalse(events.contains(TestEvent.EVENT_TESTRUNERROR));
    }

    @Test
    void aFiringAssertionSendsTheTestToItsFailStep(@TempDir File dir) throws Exception {
        File props = new File(dir, "other.properties");
        Files.write(props.toPath(), "greeting=world\nexpected=mars\n".getBytes("UTF-8"));
        TestCase tc = load();
        ((PropReaderNode) tc.getNode("read")).setFileName(props.getPath());
        TestRuns.run(tc, events, stepsRun);

        assertEquals(Arrays.asList("read", "log", "fail"), stepsRun);
        assertTrue(events.contains(TestEvent.EVENT_ASSERT));
        assertTrue(events.contains(TestEvent.EVENT_ABEND));
        assertFalse(events.contains(TestEvent.EVENT_NORMALEND));
    }

    @Test
    void writesTheTestCaseBackInTheFormItReads(@TempDir File dir) throws Exception {
        TestCase tc = load();
        File copy = new File(dir, "copy.tst");
        tc.save(copy.getPath());
        TestCase again = TestCase.loadTestCase(TestCase.openTestCaseDoc(copy.getPath()), null);

        assertEquals(tc.getNodes().keySet(), again.getNodes().keySet());
        assertEquals(1, again.getNode("log").getFilters().size());
        assertEquals(1, again.getNode("log").getAssertions().size());
        assertEquals("end", again.getNode("log").getElseNode());
    }
}
