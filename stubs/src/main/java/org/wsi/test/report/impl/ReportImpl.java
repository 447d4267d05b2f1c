/*
 * Stand-in for org.wsi.test.report.impl.ReportImpl of the WS-I Test Tools (the WS-I Basic Profile analyzer and monitor, not served by any
 * registry). The conformance report of an analysis; its summary is set by the analyzer.
 */
package org.wsi.test.report.impl;

import org.wsi.test.report.Report;

public class ReportImpl implements Report {
    private String summaryResult;

    public String getSummaryResult() {
        return summaryResult;
    }

    public void setSummaryResult(String summaryResult) {
        this.summaryResult = summaryResult;
    }
}
