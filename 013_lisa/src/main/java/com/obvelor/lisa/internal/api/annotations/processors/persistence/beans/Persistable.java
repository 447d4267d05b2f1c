package com.obvelor.lisa.internal.api.annotations.processors.persistence.beans;

import java.io.Serializable;

/**
 * A bean that a {@link com.obvelor.lisa.internal.api.annotations.processors.persistence.LisaPersister}
 * stores. When two equal beans meet (the same extension seen twice, e.g. in two rounds or two
 * archives), the one already held is merged with the new one.
 */
public interface Persistable extends Serializable {

    /**
     * @param other a bean equal to this one
     * @return the bean to keep in place of both
     */
    Persistable merge(Persistable other);
}
