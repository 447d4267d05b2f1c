/*
 * ReferenceMap keyed by object identity, whose keys use reference type 2 and whose values use type
 * 2 or 0 per the flag. Hashing starts from System.identityHashCode, and values compare with ==.
 */
package com.obvelor.lisa.remote.utils;

// Reference types: 2 = weak, 0 = hard
public class IdentityWeakReferenceMap extends ReferenceMap {

    public IdentityWeakReferenceMap(boolean weakvalues, int initialCapacity) {
        super(2, weakvalues ? 2 : 0,
                initialCapacity, 0.75f, true);
    }

    public IdentityWeakReferenceMap(boolean weakvalues) {
        super(2, weakvalues ? 2 : 0, 16, 0.75f, true);
    }
    
    public IdentityWeakReferenceMap(int initialCapacity) {
        super(2, 0,
                initialCapacity, 0.75f, true);
    }

    public IdentityWeakReferenceMap() {
        super(2, 0, 16, 0.75f, true);
    }
    
    

    /**
     * Shifts, adds and XORs mix the identity hash so that its high bits also affect the low bits.
     */
    protected int hash(Object key) {
        int hashCode = System.identityHashCode(key);
        hashCode += ~(hashCode << 9);
        hashCode ^= (hashCode >>> 14);
        hashCode += (hashCode << 4);
        hashCode ^= (hashCode >>> 10);
        return hashCode;
    }

    protected boolean isEqualValue(Object value1, Object value2) {
        return (value1 == value2);
    }
}
