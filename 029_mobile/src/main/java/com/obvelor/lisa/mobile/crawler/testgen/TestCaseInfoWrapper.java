/*
 * Adapts a TestCaseInfo to ITestCase: the name and XML come straight from it, and each step made
 * by newStep is bound to it before addNode inserts the step's controller.
 */
package com.obvelor.lisa.mobile.crawler.testgen;

import com.obvelor.lisa.editor.TestCaseInfo;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * {@link ITestCase} implementation based on {@link TestCaseInfo}.
 */
public class TestCaseInfoWrapper implements ITestCase {

    private final TestCaseInfo testCaseInfo;

    public TestCaseInfoWrapper(TestCaseInfo tcInfo) {
        testCaseInfo = tcInfo;
    }

    @Override
    public String getName() {
        return testCaseInfo.getTestCaseFileName();
    }

    @Override
    public void writeXML(PrintWriter pw) throws IOException {
        testCaseInfo.writeXML(pw);
    }

    @Override
    public IMobileStep newStep() {
        MobileStepWrapper wrapper;
        wrapper = new MobileStepWrapper();
        wrapper.getController().setTestCaseInfo(testCaseInfo);
        return wrapper;
    }

    @Override
    public void addNode(int i, IMobileStep step) {
        // TestCaseInfo.addNode takes the step's controller first and the index second, the reverse
        // of this method.
        testCaseInfo.addNode(step.getController(), i);
    }
}
