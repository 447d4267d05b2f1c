package com.obvelor.lisa.asset;

/**
 * Thrown when a conversion between two parts is canceled (by the user or the callback). Unchecked:
 * callers that pass no callback (or one that never cancels) need not catch it.
 */
public class ConversionCanceledException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ConversionCanceledException(String message) {
        super(message);
    }

    public ConversionCanceledException(String message, Throwable cause) {
        super(message, cause);
    }
}
