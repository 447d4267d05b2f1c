package com.obvelor.lisa.test;

import java.io.File;
import java.net.ServerSocket;
import java.util.List;

/** What the tests share: a test case from the resources beside a test class, a run of it, a free port. */
public final class TestRuns {

    private TestRuns() {
    }

    public static TestCase load(Class<?> near, String resource) throws Exception {
        return TestCase.loadTestCase(TestCase.openTestCaseDoc(new File(near.getResource(resource).toURI()).getPath()), null);
    }

    /** A run of tc, not started, that adds its events' ids to events and the names of its steps run to steps (either may be null). */
    public static TestExec exec(TestCase tc, List<Integer> events, List<String> steps) {
        TestExec ts = new TestExec(tc, "run", null, 1, 0);
        ts.getTestEventMgr().addListener(e -> {
            if (events != null)
                events.add(e.getEventId());
            if (steps != null && e.getEventId() == TestEvent.EVENT_NODEEXEC)
                steps.add(e.getShortDesc());
        }, TestEvent.noFilter, true);
        return ts;
    }

    public static TestExec run(TestCase tc, List<Integer> events, List<String> steps) throws Exception {
        TestExec ts = exec(tc, events, steps);
        tc.executeTest(ts);
        return ts;
    }

    public static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
