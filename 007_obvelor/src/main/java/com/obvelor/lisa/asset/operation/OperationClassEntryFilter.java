package com.obvelor.lisa.asset.operation;

import java.util.Set;

/**
 * Chooses operation classes from the registry: the types to look at, and which entries of those
 * types to take.
 */
public interface OperationClassEntryFilter {

    /**
     * @return the operation types (class names of the operation results) to look at.
     */
    Set<String> getTypes();

    /**
     * @return true when the operation class of the entry is taken.
     */
    boolean accept(OperationClassEntry entry);
}
