/*
 * Abstract unchecked exception with a message and optional cause; subclasses must implement
 * getCause themselves.
 */
package com.obvelor.lisa.xstream.core;

public abstract class BaseException extends RuntimeException {
    protected BaseException(String msg) {
        super(msg);
    }

    protected BaseException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public abstract Throwable getCause();
}
