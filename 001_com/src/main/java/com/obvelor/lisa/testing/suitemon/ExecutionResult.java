package com.obvelor.lisa.testing.suitemon;

/**
 * What a step was expected to return and what it returned in a run, as compared in the
 * execution result diff.
 */
public class ExecutionResult {

    private final String expected;
    private final String actual;

    public ExecutionResult(String expected, String actual) {
        this.expected = expected;
        this.actual = actual;
    }

    public String getExpected() {
        return expected;
    }

    public String getActual() {
        return actual;
    }
}
