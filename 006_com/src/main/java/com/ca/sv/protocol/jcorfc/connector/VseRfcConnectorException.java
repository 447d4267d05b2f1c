/*
 * Unchecked exception for connector failures, carrying a message and optionally a cause.
 */
package com.ca.sv.protocol.jcorfc.connector;

public class VseRfcConnectorException extends RuntimeException {
    public
        VseRfcConnectorException
        (String message)
    { super(message); }

    public
        VseRfcConnectorException
        (String message,
         Throwable cause)
    { super(message, cause); }
}
