package com.obvelor.lisa.test;

/**
 * Thrown for an error while a test runs.
 */
public class TestRunException extends LisaException {

    private static final long serialVersionUID = 1L;

    public TestRunException(String node, String detail, Throwable caught) {
        super(node, detail, caught);
    }

    public TestRunException(String detail, Throwable caught) {
        super(detail, caught);
    }

}
