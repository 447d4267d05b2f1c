/*
 * Holds, on top of the ExtensionInfo data, a base class name and two string arrays, all read and
 * written through plain getters and setters. The copy constructor gives the copy its own arrays,
 * but the setters and getters hand over the caller's array itself. toString gives the annotated
 * class, and equals and hashCode only defer to the superclass.
 */
package com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.asset.jndi;

import com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.ExtensionInfo;

import java.util.Arrays;

public class JndiLookupAssetClassInfo extends ExtensionInfo {


    private String lookupBaseClass;
    private String[] searchThisAfter;
    private String[] searchThisBefore;

    public JndiLookupAssetClassInfo() {
    }

    public JndiLookupAssetClassInfo(JndiLookupAssetClassInfo other) {
        super(other);
        lookupBaseClass = other.lookupBaseClass;
        // Null stays null; otherwise the copy gets fresh arrays, so writing into one bean's array
        // leaves the other's untouched.
        searchThisAfter = other.searchThisAfter == null ? null : Arrays.copyOf(other.searchThisAfter, other.searchThisAfter.length);
        searchThisBefore = other.searchThisBefore == null ? null : Arrays.copyOf(other.searchThisBefore, other.searchThisBefore.length);
    }

    public String getLookupBaseClass() {
        return lookupBaseClass;
    }

    public void setLookupBaseClass(String lookupBaseClass) {
        this.lookupBaseClass = lookupBaseClass;
    }

    public String[] getSearchThisAfter() {
        return searchThisAfter;
    }

    public void setSearchThisAfter(String[] searchThisAfter) {
        this.searchThisAfter = searchThisAfter;
    }

    public String[] getSearchThisBefore() {
        return searchThisBefore;
    }

    public void setSearchThisBefore(String[] searchThisBefore) {
        this.searchThisBefore = searchThisBefore;
    }

    @Override
    public String toString() {
        return getAnnotatedClass();
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
