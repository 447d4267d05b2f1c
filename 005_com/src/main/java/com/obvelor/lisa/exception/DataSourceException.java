package com.obvelor.lisa.exception;

/**
 * Thrown when a module has no data source configured.
 */
public class DataSourceException extends Exception {

    private static final long serialVersionUID = 1L;

    public DataSourceException(String message) {
        super(message);
    }

    public DataSourceException(String message, Throwable cause) {
        super(message, cause);
    }
}
