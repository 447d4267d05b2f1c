package com.obvelor.lisa.test;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvelor.lisa.dynexec.axis.WebServiceNode;

import org.junit.jupiter.api.Test;

/**
 * On a web service step that kept no response headers the header filter sets its
 * property to an empty value instead of failing the step.
 */
class FilterGetHTTPHeaderTest {

    @Test
    void aWebServiceStepWithoutKeptHeadersGivesAnEmptyValue() throws Exception {
        WebServiceNode step = new WebServiceNode();
        step.setName("ws");
        TestExec ts = TestExec.makeSimpleTestExec();
        ts.setCurrentNode(step);
        ts.setLastResponse("<ok/>");
        FilterGetHTTPHeader filter = new FilterGetHTTPHeader();
        filter.setHeader("Content-Type");
        filter.setProp("ct");

        filter.subPostFilter(ts);

        assertEquals("", ts.getStateValue("ct"));
    }
}
