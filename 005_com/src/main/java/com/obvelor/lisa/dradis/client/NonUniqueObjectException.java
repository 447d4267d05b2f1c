package com.obvelor.lisa.dradis.client;

import java.sql.SQLException;

/**
 * Thrown when a filter that should find one row finds more.
 */
public class NonUniqueObjectException extends SQLException {
    private static final long serialVersionUID = 1L;

    public NonUniqueObjectException(String message) {
        super(message);
    }
}
