package com.obvelor.lisa.mobile.utils;

/**
 * Exception to throw when an operation is not supported.
 */
public class NotSupportedException extends RuntimeException {
    /**
     * Fixed serial id keeps the serialized form stable.
     */
    private static final long serialVersionUID = -138012637245400398L;
    
    public NotSupportedException() {
    }
    
    public NotSupportedException(String message) {
        super(message);
    }
}
