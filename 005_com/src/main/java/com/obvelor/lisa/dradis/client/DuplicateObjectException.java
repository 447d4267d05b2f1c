package com.obvelor.lisa.dradis.client;

import java.sql.SQLException;

/**
 * Thrown when a row with the same key already exists.
 */
public class DuplicateObjectException extends SQLException {
    private static final long serialVersionUID = 1L;

    public DuplicateObjectException(String message) {
        super(message);
    }
}
