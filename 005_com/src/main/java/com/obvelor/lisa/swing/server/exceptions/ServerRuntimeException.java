package com.obvelor.lisa.swing.server.exceptions;

/**
 * Unchecked failure on the LISA side of Swing testing.
 */
public class ServerRuntimeException extends RuntimeException {

    public ServerRuntimeException(String message) {
        super(message);
    }

    public ServerRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
