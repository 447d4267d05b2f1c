package com.obvelor.lisa.dradis.client;

import java.sql.SQLException;

/**
 * Thrown when a filter that should find one row finds none.
 */
public class ObjectNotFoundException extends SQLException {
    private static final long serialVersionUID = 1L;

    public ObjectNotFoundException(String message) {
        super(message);
    }
}
