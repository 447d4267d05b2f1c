package com.obvelor.lisa.asset;

/**
 * Thrown when a conversion between two parts is canceled (by the user or the callback).
 */
public class ConversionCanceledException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConversionCanceledException(String message) {
        super(message);
    }

    public ConversionCanceledException(String message, Throwable cause) {
        super(message, cause);
    }
}
