/*
 * Definition-time exception for Swing tests that forwards each constructor's arguments to
 * TestDefException.
 */
package com.obvelor.lisa.swing.server.exceptions;

import com.obvelor.lisa.test.TestDefException;

public class SwingTestDefinitionException extends TestDefException {

    public SwingTestDefinitionException(String nodeName, String detailMessage, Throwable detailException) {
        super(nodeName, detailMessage, detailException);
    }

    public SwingTestDefinitionException(String message, Throwable e) {
        super(message, e);
    }

    /**
     * Forwards the message with a null cause, so a message-only error reaches the two-argument
     * parent constructor.
     */
    public SwingTestDefinitionException(String message) {
        super(message, null);
    }
}
