/*
 * An embeddable JPA composite key made of a namespace and a key string, stored in the
 * MAP_ENTRY_NAMESPACE and MAP_ENTRY_KEY columns of at most 100 characters each. Only the
 * two-argument constructor validates its input; the no-argument constructor and the protected
 * setters assign values as given. Before each insert or update, both values are passed through
 * JpaUtil.MakeSafeLength with the same limits as the column lengths. Equality and hashing both use
 * exactly these two fields, so a key stays usable in hash-based collections.
 */
package com.obvelor.lisa.utils;

import com.obvelor.util.StrUtil;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

/**
 * The primary key of the persistent map.
 */
@Embeddable
public class PersistentMapPK implements Serializable {

    static final long serialVersionUID = -1249204104689054831L;

    private String namespace;
    private String key;

    public static final int MAX_NAMESPACE_LENGTH = 100;
    public static final int MAX_KEY_LENGTH = 100;

    public PersistentMapPK() {
    }

    /**
     * Namespace is checked before key, so if both are illegal the exception reports the namespace.
     */
    public PersistentMapPK(String namespace, String key) {
        validateLegalNamespace(namespace);
        validateLegalKey(key);

        this.namespace = namespace;
        this.key = key;
    }

    private static void validateLegalNamespace(String namespace) {
        if (StrUtil.isEmpty(namespace)) {
            throw new IllegalArgumentException("namespace must not be empty or null");
        }
        // The emptiness check runs first, so length is only compared for non-empty input; a
        // 100-character namespace passes and a 101-character one throws.
        if (namespace.length() > MAX_NAMESPACE_LENGTH) {
            throw new IllegalArgumentException("namespace '" + namespace + "' is longer than allowed " + MAX_NAMESPACE_LENGTH);
        }
    }

    private static void validateLegalKey(String key) {
        if (StrUtil.isEmpty(key)) {
            throw new IllegalArgumentException("key must not be empty or null");
        }
        if (key.length() > MAX_KEY_LENGTH) {
            throw new IllegalArgumentException("key '" + key + "' is longer than allowed " + MAX_KEY_LENGTH);
        }
    }

    @Column(name = "MAP_ENTRY_NAMESPACE", length = MAX_NAMESPACE_LENGTH)
    public String getNamespace() {
        return namespace;
    }

    protected void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    @Column(name = "MAP_ENTRY_KEY", length = MAX_KEY_LENGTH)
    public String getKey() {
        return key;
    }

    protected void setKey(String key) {
        this.key = key;
    }

    @PrePersist
    @PreUpdate
    void prePersist(Object object) {
        this.key = JpaUtil.MakeSafeLength(this.key, MAX_KEY_LENGTH);
        this.namespace = JpaUtil.MakeSafeLength(this.namespace, MAX_NAMESPACE_LENGTH);
    }

    public String toString() {
        return "PersistentMapPK{" +
                "namespace='" + this.namespace + '\'' +
                ", key='" + this.key + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (null == other || getClass() != other.getClass()) {
            return false;
        }

        // Both fields are dereferenced below, so this instance must have a non-null key and
        // namespace, as the constructor guarantees.
        PersistentMapPK that = (PersistentMapPK) other;
        //The keys and namespaces as strings shouldn't be null.
        if (!this.key.equals(that.key)) {
            return false;
        }
        if (!this.namespace.equals(that.namespace)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal keys get equal hashes; for example, a
        // namespace hash of 1 and a key hash of 2 give 31 * 1 + 2 = 33.
        int result = this.namespace.hashCode();
        result = 31 * result + this.key.hashCode();
        return result;
    }

}
