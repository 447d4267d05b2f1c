package com.obvelor.lisa.test;

import java.util.Collection;

/**
 * An object (step, filter, assertion, companion or one of their parts) that reads or sets test
 * properties. The collections receive property names.
 */
public interface PropertyUser {

    /** Adds the names of the properties this object reads. */
    void fillAllPropertiesReferenced(Collection<?> c);

    /** Adds the names of the properties this object sets. */
    void fillAllPropertiesSet(Collection<?> c);
}
