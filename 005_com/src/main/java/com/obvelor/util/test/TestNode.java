package com.obvelor.util.test;

/**
 * The utility library's view of a test step: what the run-time advisors and helpers below the
 * test model need to name it.
 */
public abstract class TestNode implements Cloneable {

    /**
     * @return the name of the step
     */
    public abstract String getName();

    /**
     * @return the name of the test case that holds the step
     */
    public abstract String getTestCaseName();
}
