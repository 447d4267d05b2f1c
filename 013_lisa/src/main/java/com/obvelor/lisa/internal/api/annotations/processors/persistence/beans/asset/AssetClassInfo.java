package com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.asset;

import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.api.annotations.asset.AssetClassUsage;

import java.util.Arrays;

/**
 * Bean to represent the info from an {@link AssetClass} annotation, built by the processor or read
 * off a loaded class.
 */
public class AssetClassInfo extends TypeModelClassInfo {
    private static final long serialVersionUID = 1L;

    private String[] searchThisAfter;
    private String[] searchThisBefore;
    private AssetClassUsage[] usages;

    public AssetClassInfo() {
    }

    public AssetClassInfo(AssetClassInfo other) {
        super(other);
        searchThisAfter = other.searchThisAfter == null ? null : Arrays.copyOf(other.searchThisAfter, other.searchThisAfter.length);
        searchThisBefore = other.searchThisBefore == null ? null : Arrays.copyOf(other.searchThisBefore, other.searchThisBefore.length);
        usages = other.usages == null ? null : Arrays.copyOf(other.usages, other.usages.length);
    }

    /**
     * The class must carry {@link AssetClass}.
     */
    public AssetClassInfo(Class<?> assetClass) {
        setAnnotatedClass(assetClass.getName());
        AssetClass ac = assetClass.getAnnotation(AssetClass.class);
        if (ac == null) {
            throw new IllegalArgumentException(assetClass.getName() + " has no @" + AssetClass.class.getSimpleName());
        }
        setTag(ac.tag());
        setType(ac.type());
        setSubTypes(ac.subTypes());
        setSearchThisAfter(ac.searchThisAfter());
        setSearchThisBefore(ac.searchThisBefore());
        setClassI18N(ac.classI18N());
        setDescriptionI18N(ac.descriptionI18N());
        setTypeI18N(ac.typeI18N());
        setCategoryI18N(ac.categoryI18N());
        setUsages(ac.usages());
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

    public AssetClassUsage[] getUsages() {
        return usages;
    }

    public void setUsages(AssetClassUsage[] usages) {
        this.usages = usages;
    }
}
