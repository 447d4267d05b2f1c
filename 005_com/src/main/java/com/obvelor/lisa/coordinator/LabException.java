package com.obvelor.lisa.coordinator;

/**
 * A lab (a named group of servers) could not be found, created or changed.
 */
public class LabException extends Exception {
    private static final long serialVersionUID = 1L;

    public LabException(String msg) {
        super(msg);
    }

    public LabException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
