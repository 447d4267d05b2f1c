package com.obvelor.lisa.remote.utils;

/**
 * A hash map whose keys and values can be held by hard (0), soft (1) or weak (2) references;
 * entries whose referent was collected are purged. Subclasses may change how keys are hashed
 * and values compared.
 */
public class ReferenceMap extends org.apache.commons.collections.map.ReferenceMap {
    private static final long serialVersionUID = 1L;

    /** Hard keys, soft values. */
    public ReferenceMap() {
        super();
    }

    public ReferenceMap(int keyType, int valueType) {
        super(keyType, valueType);
    }

    public ReferenceMap(int keyType, int valueType, int capacity, float loadFactor, boolean purgeValues) {
        super(keyType, valueType, capacity, loadFactor, purgeValues);
    }
}
