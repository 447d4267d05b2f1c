package com.obvelor.lisa.exception;

/**
 * Thrown when the database cannot be initialized or upgraded.
 */
public class UpgradeException extends Exception {

    private static final long serialVersionUID = 1L;

    public UpgradeException(String message) {
        super(message);
    }

    public UpgradeException(String message, Throwable cause) {
        super(message, cause);
    }
}
