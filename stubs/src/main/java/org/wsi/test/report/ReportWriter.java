/*
 * Stand-in for org.wsi.test.report.ReportWriter of the WS-I Test Tools (the WS-I Basic Profile analyzer and monitor, not served by any
 * registry). Writes a report.
 */
package org.wsi.test.report;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import org.wsi.WSIException;

public interface ReportWriter {
    void setWriter(String name) throws UnsupportedEncodingException, FileNotFoundException;

    void write(Report report) throws IllegalStateException, WSIException;

    void write(Report report, Writer writer) throws WSIException;
}
