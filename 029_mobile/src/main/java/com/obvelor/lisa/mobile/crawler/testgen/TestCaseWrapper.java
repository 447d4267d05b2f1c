package com.obvelor.lisa.mobile.crawler.testgen;

import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * {@link ITestCase} implementation based on {@code com.obvelor.lisa.test.TestCase}.
 */
public class TestCaseWrapper implements ITestCase {

    private final TestCase testCase;

    public TestCaseWrapper(TestCase testCase) {
        this.testCase = testCase;
    }

    @Override
    public String getName() {
        return testCase.getName();
    }

    @Override
    public void writeXML(PrintWriter pw) throws IOException {
        testCase.writeXML(pw);
    }

    @Override
    public IMobileStep newStep() {
        // The step is created with no link to the wrapped test case; it is attached only through
        // addNode.
        return new MobileStepWrapper();
    }

    @Override
    public void addNode(int i, IMobileStep step) {
        try {
            // Any failure while inserting the step, including errors, is passed on to the caller,
            // so the caller can tell whether the step was added. Only the checked TestDefException
            // needs wrapping.
            testCase.addNode(i, step.getInnerStep());
        } catch (TestDefException e) {
            throw new IllegalStateException("Could not add step at index " + i, e);
        }
    }
}
