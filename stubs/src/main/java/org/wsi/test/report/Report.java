/*
 * Stand-in for org.wsi.test.report.Report of the WS-I Test Tools (the WS-I Basic Profile analyzer and monitor, not served by any
 * registry). The conformance report of an analysis.
 */
package org.wsi.test.report;

public interface Report {
    /** "passed" or "failed" once an analysis has run; null before. */
    String getSummaryResult();
}
