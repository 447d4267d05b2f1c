package com.obvelor.lisa.vse.stateful.model;

/**
 * All objects that can be visited must implement this.
 */

public interface ServiceImageVisitable
{
    /** Accept a visitation. */
    public void accept(SIVisitor visitor);
}
