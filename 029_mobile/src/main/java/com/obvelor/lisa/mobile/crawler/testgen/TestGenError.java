/*
 * Checked exception that carries only a wrapped cause, with no message of its own.
 */
package com.obvelor.lisa.mobile.crawler.testgen;

/**
 * Test case generation exception.
 */
public class TestGenError extends Exception {

    private static final long serialVersionUID = 1L;

    public TestGenError(Throwable t) {
        super(t);
    }
}
