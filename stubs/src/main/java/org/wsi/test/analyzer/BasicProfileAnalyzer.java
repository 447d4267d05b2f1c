/*
 * Stand-in for org.wsi.test.analyzer.BasicProfileAnalyzer of the WS-I Test Tools (the WS-I Basic Profile analyzer and monitor, not served by any
 * registry). The WS-I Basic Profile analyzer is a whole test engine that is not present here: making one
 * fails with a WSIException that says so.
 */
package org.wsi.test.analyzer;

import org.wsi.WSIException;

public class BasicProfileAnalyzer extends Analyzer {
    public BasicProfileAnalyzer(String[] args) throws WSIException {
        throw new WSIException("The WS-I Basic Profile analyzer (WS-I Test Tools) is not present");
    }

    public void validateConformance() throws WSIException {
        throw new WSIException("The WS-I Basic Profile analyzer (WS-I Test Tools) is not present");
    }

    /** Prints the exception's stack trace to standard error. */
    public static void dump(Exception e) {
        e.printStackTrace();
    }
}
