package com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.asset.payload;

import com.obvelor.lisa.api.annotations.asset.payload.PayloadClassUsage;
import com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.asset.TypeModelClassInfo;

import java.util.Arrays;

/**
 * Bean to represent the info from a
 * {@link com.obvelor.lisa.api.annotations.asset.payload.PayloadClass} annotation.
 */
public class PayloadClassInfo extends TypeModelClassInfo {
    private static final long serialVersionUID = 1L;

    private String[] searchThisAfter;
    private String[] searchThisBefore;
    private PayloadClassUsage[] usages;

    public PayloadClassInfo() {
    }

    public PayloadClassInfo(PayloadClassInfo other) {
        super(other);
        searchThisAfter = other.searchThisAfter == null ? null : Arrays.copyOf(other.searchThisAfter, other.searchThisAfter.length);
        searchThisBefore = other.searchThisBefore == null ? null : Arrays.copyOf(other.searchThisBefore, other.searchThisBefore.length);
        usages = other.usages == null ? null : Arrays.copyOf(other.usages, other.usages.length);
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

    public PayloadClassUsage[] getUsages() {
        return usages;
    }

    public void setUsages(PayloadClassUsage[] usages) {
        this.usages = usages;
    }
}
