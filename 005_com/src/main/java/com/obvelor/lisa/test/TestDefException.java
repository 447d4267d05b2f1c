package com.obvelor.lisa.test;

/**
 * Thrown for an error in the definition of a test (reading or checking a test case or step).
 */
public class TestDefException extends LisaException {

    private static final long serialVersionUID = 1L;

    public TestDefException(String node, String detail, Throwable caught) {
        super(node, detail, caught);
    }

    public TestDefException(String detail, Throwable caught) {
        super(detail, caught);
    }

}
