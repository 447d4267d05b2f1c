package com.obvelor.lisa.asset;

import java.io.Serializable;

/**
 * The stored information about an asset, apart from its configuration: where it is kept (URL),
 * its name and description, its type and class, and the runtime scope its instances live in.
 * Databases list assets by their infos, so an info can be shown and selected without loading the
 * asset.
 */
public class AssetInfo implements Serializable, Cloneable, Comparable<AssetInfo> {

    private static final long serialVersionUID = 1L;

    private String url;
    private String name;
    private String description;
    private String type;
    private String className;
    private transient AssetDatabase source;
    private RuntimeScope runtimeScope;
    private RuntimeScope maxRuntimeScope;

    public AssetInfo() {
    }

    /**
     * Copies all fields of the given info.
     */
    public AssetInfo(AssetInfo other) {
        this.url = other.url;
        this.name = other.name;
        this.description = other.description;
        this.type = other.type;
        this.className = other.className;
        this.source = other.source;
        this.runtimeScope = other.runtimeScope;
        this.maxRuntimeScope = other.maxRuntimeScope;
    }

    /**
     * @return the URL the asset is stored under, or null if it is not stored.
     */
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * @return the name given to the asset, or null (see {@link AssetUtils#getAssetName}).
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return the asset type (class name of the live instances).
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * @return the class name of the asset implementation.
     */
    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    /**
     * @return the database the asset is stored in, or null for an asset that was made in memory.
     */
    public AssetDatabase getSource() {
        return source;
    }

    public void setSource(AssetDatabase source) {
        this.source = source;
    }

    /**
     * @return the scope the asset's instances live in, or null for the asset's default.
     */
    public RuntimeScope getRuntimeScope() {
        return runtimeScope;
    }

    /**
     * Sets the scope; it is lowered to the maximum scope if one is set.
     */
    public void setRuntimeScope(RuntimeScope runtimeScope) {
        if (runtimeScope != null && maxRuntimeScope != null && runtimeScope.compareTo(maxRuntimeScope) > 0) {
            runtimeScope = maxRuntimeScope;
        }
        this.runtimeScope = runtimeScope;
    }

    /**
     * @return the widest scope the asset's instances may live in, or null for no limit.
     */
    public RuntimeScope getMaxRuntimeScope() {
        return maxRuntimeScope;
    }

    /**
     * Sets the widest scope; a wider runtime scope already set is lowered to it.
     */
    public void setMaxRuntimeScope(RuntimeScope maxRuntimeScope) {
        this.maxRuntimeScope = maxRuntimeScope;
        if (maxRuntimeScope != null && runtimeScope != null && runtimeScope.compareTo(maxRuntimeScope) > 0) {
            runtimeScope = maxRuntimeScope;
        }
    }

    @Override
    public AssetInfo clone() {
        return new AssetInfo(this);
    }

    /**
     * Two infos are equal when they name the same stored asset (same URL and type); infos without
     * URL are only equal to themselves.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AssetInfo)) {
            return false;
        }
        AssetInfo that = (AssetInfo) o;
        if (url == null || that.url == null) {
            return false;
        }
        return url.equals(that.url) && (type == null ? that.type == null : type.equals(that.type));
    }

    @Override
    public int hashCode() {
        return url == null ? System.identityHashCode(this) : url.hashCode();
    }

    /**
     * Orders infos by their shown text (case ignored), then by URL.
     */
    public int compareTo(AssetInfo o) {
        int c = String.CASE_INSENSITIVE_ORDER.compare(toString(), o.toString());
        if (c != 0) {
            return c;
        }
        String u1 = url == null ? "" : url;
        String u2 = o.url == null ? "" : o.url;
        return u1.compareTo(u2);
    }

    /**
     * @return the name, as shown in lists.
     */
    @Override
    public String toString() {
        if (name != null) {
            return name;
        }
        return url != null ? url : String.valueOf(type);
    }
}
