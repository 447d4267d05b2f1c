package com.obvelor.util.test;

/**
 * The utility library's view of an assertion of a test step.
 */
public interface Assertion {

    /**
     * @return the name of the assertion
     */
    String getName();
}
