package com.obvelor.lisa.internal.api.annotations.processors.persistence;

import java.util.List;

/**
 * Finds the instances of a service type that the class path declares.
 */
public interface ExtensionLoader<S> extends Iterable<S> {

    /**
     * @return a new instance of each declared implementation
     */
    List<S> getExtensions();
}
