package com.obvelor.lisa.history;

import java.io.Serializable;

/**
 * A history object waiting to be written to the reporting database, and whether it is new (to be
 * persisted) or changed (to be merged).
 */
public class DbWriteable implements Serializable {

    private static final long serialVersionUID = 1L;

    final Object dbObject;
    final boolean isNew;

    public DbWriteable(Object dbObject, boolean isNew) {
        this.dbObject = dbObject;
        this.isNew = isNew;
    }
}
