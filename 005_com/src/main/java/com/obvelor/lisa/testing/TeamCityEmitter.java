package com.obvelor.lisa.testing;

import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;
import com.obvelor.util.StrUtil;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Reports the tests of a suite run as TeamCity service messages on standard out.
 */
public class TeamCityEmitter implements TestEventListener {

    private static final int SUITE_STARTED = 29;
    private static final int SUITE_TEST_STAGED = 30;
    private static final int SUITE_TEST_PASSED = 31;
    private static final int SUITE_TEST_FAILED = 32;
    private static final int SUITE_ENDED = 33;
    private static final int SUITE_ABORTED = 34;

    /** The suite events the emitter listens to. */
    public static final int[] eventFilter = TestEvent.makeFilterGetOnly(new int[] { SUITE_STARTED, SUITE_TEST_STAGED,
        SUITE_TEST_PASSED, SUITE_TEST_FAILED, SUITE_ENDED, SUITE_ABORTED });

    private String suiteName;

    public void testEvent(TestEvent e) {
        String name = StrUtil.isEmpty(e.getTestName()) ? e.getShortDesc() : e.getTestName();
        switch (e.getEventId()) {
            case SUITE_STARTED:
                suiteName = name;
                emit("testSuiteStarted", "name", name);
                break;
            case SUITE_TEST_STAGED:
                emit("testStarted", "name", name);
                break;
            case SUITE_TEST_PASSED:
                emit("testFinished", "name", name);
                break;
            case SUITE_TEST_FAILED:
                emit("testFailed", "name", name, "message", e.getLongDesc());
                emit("testFinished", "name", name);
                break;
            case SUITE_ENDED:
            case SUITE_ABORTED:
                emit("testSuiteFinished", "name", suiteName == null ? name : suiteName);
                break;
            default:
                break;
        }
    }

    public void normal(String text) {
        emit("message", "text", text, "status", "NORMAL");
    }

    public void logException(Exception e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        emit("message", "text", String.valueOf(e.getMessage()), "errorDetails", sw.toString(), "status", "ERROR");
    }

    private static void emit(String type, String... attrs) {
        StringBuilder sb = new StringBuilder("##teamcity[").append(type);
        for (int i = 0; i + 1 < attrs.length; i += 2) {
            sb.append(' ').append(attrs[i]).append("='").append(escape(attrs[i + 1])).append('\'');
        }
        System.out.println(sb.append(']'));
    }

    private static String escape(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("|", "||").replace("'", "|'").replace("\n", "|n").replace("\r", "|r").replace("[", "|[")
            .replace("]", "|]");
    }
}
