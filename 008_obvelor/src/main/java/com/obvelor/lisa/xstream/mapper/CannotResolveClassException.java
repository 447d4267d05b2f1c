package com.obvelor.lisa.xstream.mapper;

/*
 * Exception thrown if a class cannot be resolved.
 */
public class CannotResolveClassException extends com.obvelor.lisa.xstream.alias.CannotResolveClassException {

    /**
     * Passes the unresolved class name to the superclass constructor.
     */
    public CannotResolveClassException(String name) {
        super(name);
    }
}
