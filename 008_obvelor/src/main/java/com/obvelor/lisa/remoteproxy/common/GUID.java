package com.obvelor.lisa.remoteproxy.common;

import java.io.Serializable;
import java.util.UUID;

/**
 * Globally unique identifier of an object held by a remote object manager.
 */
public class GUID implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String id;

    public GUID() {
        id = UUID.randomUUID().toString();
    }

    public boolean equals(Object o) {
        return (o instanceof GUID) && id.equals(((GUID) o).id);
    }

    public int hashCode() {
        return id.hashCode();
    }

    public String toString() {
        return id;
    }
}
