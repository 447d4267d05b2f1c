/*
 * Run-time exception for Swing tests that forwards each constructor's arguments to
 * TestRunException, filling a missing message or cause with null.
 */
package com.obvelor.lisa.swing.server.exceptions;

import com.obvelor.lisa.test.TestRunException;

public class SwingTestRunException extends TestRunException {

    public SwingTestRunException(String nodeName, String detailMessage, Throwable detailException) {
        super(nodeName, detailMessage, detailException);
    }

    public SwingTestRunException(String message, Throwable e) {
        super(message, e);
    }

    /**
     * Wraps a cause alone by passing a null message to the parent constructor.
     */
    public SwingTestRunException(Throwable e) {
        super(null, e);
    }

    public SwingTestRunException(String message) {
        super(message, null);
    }
}
