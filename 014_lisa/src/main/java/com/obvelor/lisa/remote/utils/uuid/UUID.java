package com.obvelor.lisa.remote.utils.uuid;

import java.io.Serializable;

/**
 * A new unique identifier; its text is the usual 8-4-4-4-12 hex form.
 */
public class UUID implements Serializable {
    private static final long serialVersionUID = 1L;

    private final java.util.UUID m_uuid;

    public UUID() {
        m_uuid = java.util.UUID.randomUUID();
    }

    public String toString() {
        return m_uuid.toString();
    }

    public boolean equals(Object o) {
        return o instanceof UUID && ((UUID) o).m_uuid.equals(m_uuid);
    }

    public int hashCode() {
        return m_uuid.hashCode();
    }
}
