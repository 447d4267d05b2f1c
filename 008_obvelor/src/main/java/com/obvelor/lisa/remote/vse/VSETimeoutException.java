package com.obvelor.lisa.remote.vse;

/**
 * No VSE reply came within the timeout.
 */
public class VSETimeoutException extends VSEException {
    private static final long serialVersionUID = 1L;

    public VSETimeoutException(String message) {
        super(message);
    }
}
