package com.obvelor.lisa.mobile.assets.validators;

/**
 * Thrown when the data of a mobile session asset does not pass validation; the message says why.
 */
public class ValidationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ValidationException(String message) {
        super(message);
    }
}
