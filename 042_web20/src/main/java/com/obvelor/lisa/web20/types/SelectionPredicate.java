package com.obvelor.lisa.web20.types;

/**
 * Picks events in a search over buckets (see IWebEvent.find).
 */
public interface SelectionPredicate {

    boolean evaluate(IWebEvent evt);
}
