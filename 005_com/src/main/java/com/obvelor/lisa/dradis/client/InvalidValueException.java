package com.obvelor.lisa.dradis.client;

/**
 * Thrown when a display or database value matches no constant of an enum.
 */
public class InvalidValueException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidValueException(String value, Class<?> enumClass) {
        super("Invalid value '" + value + "' for " + enumClass.getSimpleName());
    }

    public InvalidValueException(int value, Class<?> enumClass) {
        super("Invalid value " + value + " for " + enumClass.getSimpleName());
    }
}
