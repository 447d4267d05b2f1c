/*
 * Wraps one registered JNDI lookup asset class. It loads that asset class and its lookup base
 * class through the dependency class loader, and keeps the names this entry must be searched
 * before or after. As a GraphUtils.BeforeAfter, it supplies an order name and those same two sets
 * so entries can be sorted. isPreferred marks an entry whose asset type equals the lookup base
 * class name. Identity rests only on the wrapped AssetClassEntry.
 */
package com.obvelor.lisa.jndi.asset;

import com.obvelor.lisa.asset.AssetClassEntry;
import com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.asset.AssetClassInfo;
import com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.asset.jndi.JndiLookupAssetClassInfo;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.Dependencies;
import com.obvelor.util.GraphUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class JndiLookupAssetClassEntry implements GraphUtils.BeforeAfter {
    private final AssetClassEntry assetClassEntry;
    private final Class<?> lookupBaseClass;
    private final Set<String> searchThisAfter;
    private final Set<String> searchThisBefore;

    /**
     * Both classes are loaded and initialized at construction, and either one missing becomes a
     * LisaException naming the class. A null search list becomes an empty immutable set; otherwise
     * the list is copied into a HashSet, so duplicates collapse.
     */
    public JndiLookupAssetClassEntry(JndiLookupAssetClassInfo info) throws LisaException {
        // Process the asset class.
        Class<?> assetClass;
        try {
            assetClass = Class.forName(info.getAnnotatedClass(), true, Dependencies.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new LisaException("Missing asset class: " + info.getAnnotatedClass() + ": " + e.getMessage(), e);
        }
        // The raw cast lets the wildcard-typed class be passed to the AssetClassInfo constructor.
        assetClassEntry = new AssetClassEntry(new AssetClassInfo((Class) assetClass));

        try {
            lookupBaseClass = Class.forName(info.getLookupBaseClass(),
                                true,
                                Dependencies.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new LisaException("Missing base JNDI lookup class: " + info.getLookupBaseClass() + ": " + e.getMessage(), e);
        }

        searchThisAfter = (info.getSearchThisAfter() == null) ? Collections.<String>emptySet() : new HashSet<String>(Arrays.asList(info.getSearchThisAfter()));
        searchThisBefore = (info.getSearchThisBefore() == null) ? Collections.<String>emptySet() : new HashSet<String>(Arrays.asList(info.getSearchThisBefore()));
    }

    public AssetClassEntry getAssetClassEntry() {
        return assetClassEntry;
    }

    public Class<?> getLookupBaseClass() {
        return lookupBaseClass;
    }

    public boolean isInternal() {
        return assetClassEntry.isInternal();
    }

    public Set<String> getSearchThisAfter() {
        return searchThisAfter;
    }

    public Set<String> getSearchThisBefore() {
        return searchThisBefore;
    }

    /**
     * The ordering graph identifies this entry by its type model class name; the two order-set
     * getters below return the same sets as the search getters.
     */
    public String getOrderName() {
        return assetClassEntry.getTypeModelClass().getName();
    }

    public Set<String> getOrderThisAfter() {
        return searchThisAfter;
    }

    public Set<String> getOrderThisBefore() {
        return searchThisBefore;
    }

    /**
     * For example, with lookup base javax.jms.Queue, an asset whose type is javax.jms.Queue is
     * preferred, and any other type string is not.
     */
    public boolean isPreferred() {
        return lookupBaseClass.getName().equals(assetClassEntry.getType());
    }

    public String toString() {
        return assetClassEntry.toString();
    }

    /**
     * Only the wrapped asset class entry is compared; the base class and the search sets are
     * ignored, matching hashCode.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        JndiLookupAssetClassEntry that = (JndiLookupAssetClassEntry) o;

        if (assetClassEntry != null ? !assetClassEntry.equals(that.assetClassEntry) : that.assetClassEntry != null)
            return false;

        return true;
    }

    public int hashCode() {
        return (assetClassEntry != null ? assetClassEntry.hashCode() : 0);
    }
}
