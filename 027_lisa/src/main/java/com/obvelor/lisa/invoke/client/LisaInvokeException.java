package com.obvelor.lisa.invoke.client;

/**
 * A call to the server's invoke API failed.
 */
public class LisaInvokeException extends Exception {

    private static final long serialVersionUID = 1L;

    public LisaInvokeException(String message) {
        super(message);
    }

    public LisaInvokeException(String message, Throwable cause) {
        super(message, cause);
    }
}
