package com.obvelor.lisa.annotations.processors.persistence;

/**
 * Used to indicate the status of a test object from an annotated source.
 */
public enum TestObjectStatus {
    /**
     * Declaration order fixes each constant's ordinal, so reordering changes ordinal() and
     * compareTo results.
     */
    ACTIVE,
    DEPRECATED,
    ARCHIVED,
    EXPERIMENTAL
}
