package com.obvelor.lisa.mobile.utils.function;

/**
 * Unchecked exception thrown from within a {@link Function} to carry a failure, usually a checked
 * exception as its cause, out of the function.
 */
public class FunctionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FunctionException(final String message) {
        super(message);
    }

    public FunctionException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public FunctionException(final Throwable cause) {
        super(cause);
    }
}
