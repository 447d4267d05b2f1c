package com.obvelor.lisa.mobile.crawler.testgen;

import java.io.IOException;
import java.io.PrintWriter;

public interface ITestCase {

    String getName();

    /**
     * Writes the whole test case as XML to the writer.
     */
    void writeXML(PrintWriter pw) throws IOException;

    /**
     * @return new step with no fields or logic, but attached to the test case.
     */
    IMobileStep newStep();

    /**
     * Adds an existing step to the test case without any other step setup.
     * @param index
     * @param node
     */
    void addNode(int index, IMobileStep node);
}
