package com.obvelor.lisa.asset;

import com.obvelor.lisa.api.annotations.asset.AssetClassUsage;
import com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.asset.AssetClassInfo;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.GraphUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A registered asset class: the {@link TypeModelClassEntry} plus its search order
 * (searchThisAfter/searchThisBefore) and its {@link AssetClassUsage}s. {@link AssetClassUsage#PORTABLE}
 * and {@link AssetClassUsage#AUTOCONFIGURABLE} are also set when the class implements
 * {@link PortableAsset} or {@link AutoConfigurableAsset}.
 */
public class AssetClassEntry extends TypeModelClassEntry<Asset<?>> implements GraphUtils.BeforeAfter {

    private final Set<String> searchThisAfter;
    private final Set<String> searchThisBefore;
    private final Set<AssetClassUsage> usages;

    public AssetClassEntry(AssetClassInfo info) throws LisaException {
        super(info);
        this.searchThisAfter = info.getSearchThisAfter() == null ? Collections.<String>emptySet()
                : new HashSet<String>(Arrays.asList(info.getSearchThisAfter()));
        this.searchThisBefore = info.getSearchThisBefore() == null ? Collections.<String>emptySet()
                : new HashSet<String>(Arrays.asList(info.getSearchThisBefore()));
        this.usages = info.getUsages() == null ? new HashSet<AssetClassUsage>(2)
                : new HashSet<AssetClassUsage>(Arrays.asList(info.getUsages()));
        detectUsage(this.usages, AssetClassUsage.PORTABLE, PortableAsset.class);
        detectUsage(this.usages, AssetClassUsage.AUTOCONFIGURABLE, AutoConfigurableAsset.class);
        // hidden classes are selectable by code
        if (this.usages.contains(AssetClassUsage.HIDDEN)) {
            this.usages.add(AssetClassUsage.SELECTABLE);
        }
    }

    public AssetClassEntry(AssetClassEntry base) {
        super(base);
        this.searchThisAfter = base.searchThisAfter;
        this.searchThisBefore = base.searchThisBefore;
        this.usages = base.usages;
    }

    /**
     * An asset class is internal if it is hidden or not selectable.
     */
    @Override
    public boolean isInternal() {
        return usages.contains(AssetClassUsage.HIDDEN) || !usages.contains(AssetClassUsage.SELECTABLE);
    }

    public Set<AssetClassUsage> getUsages() {
        return usages;
    }

    public Set<String> getSearchThisAfter() {
        return searchThisAfter;
    }

    public Set<String> getSearchThisBefore() {
        return searchThisBefore;
    }

    public String getOrderName() {
        return getTypeModelClass().getName();
    }

    public Set<String> getOrderThisAfter() {
        return searchThisAfter;
    }

    public Set<String> getOrderThisBefore() {
        return searchThisBefore;
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
