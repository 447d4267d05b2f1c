/*
 * Embeddable composite key of namespace and key for PersistentMapEntry. The two-argument
 * constructor rejects empty values and enforces the same 255 and 512 limits that size the columns.
 * The no-arg constructor and protected setters skip that check and leave fields unset. Before
 * persist, both fields pass through JpaUtil.MakeSafeLength with their limits. equals and hashCode
 * use both fields, so two keys match only when namespace and key both match.
 */
package com.obvelor.lisa.utils;

import com.obvelor.util.StrUtil;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.PrePersist;

@SuppressWarnings({"UnusedDeclaration"})
@Embeddable
public class PersistentMapPK implements Serializable {
    private String namespace;
    private String key;

    public static final int MAX_NAMESPACE_LENGTH = 255;
    public static final int MAX_KEY_LENGTH = 512;

    public PersistentMapPK() {
    }

    public PersistentMapPK(String namespace, String key) {
        validateLegalNamespace(namespace);
        validateLegalKey(key);
        this.namespace = namespace;
        this.key = key;
    }

    // Length counts chars: a 255-char namespace passes and a 256-char one throws, with the message
    // quoting the value and the limit.
    private static void validateLegalNamespace(String namespace) {
        if (StrUtil.isEmpty(namespace)) throw new IllegalArgumentException("namespace must not be empty or null");
        if (namespace.length() > MAX_NAMESPACE_LENGTH)
            throw new IllegalArgumentException("namespace '" + namespace + "' is longer than allowed " + MAX_NAMESPACE_LENGTH);
    }

    // Same rule for key with limit 512: empty or null throws, and 513 chars throws.
    private static void validateLegalKey(String key) {
        if (StrUtil.isEmpty(key)) throw new IllegalArgumentException("key must not be empty or null");
        if (key.length() > MAX_KEY_LENGTH)
            throw new IllegalArgumentException("key '" + key + "' is longer than allowed " + MAX_KEY_LENGTH);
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
    void prePersist(Object object) {
        key = JpaUtil.MakeSafeLength(key, MAX_KEY_LENGTH);
        namespace = JpaUtil.MakeSafeLength(namespace, MAX_NAMESPACE_LENGTH);
    }

    @Override
    public String toString() {
        return "PersistentMapPK{" +
            "namespace='" + namespace + '\'' +
            ", key='" + key + '\'' +
            '}';
    }

    // Compares key then namespace with String.equals, so both fields must be non-null, as the
    // validating constructor ensures. Instances from the no-arg constructor with unset fields
    // would throw NullPointerException here.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PersistentMapPK that = (PersistentMapPK) o;

        if (!key.equals(that.key)) return false;
        if (!namespace.equals(that.namespace)) return false;

        return true;
    }

    // Combines as 31 * namespace.hashCode() + key.hashCode(), consistent with equals, which also
    // needs both fields equal.
    @Override
    public int hashCode() {
        int result = namespace.hashCode();
        result = 31 * result + key.hashCode();
        return result;
    }
}
