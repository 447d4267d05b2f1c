package com.obvelor.lisa.asset;

import com.obvelor.lisa.test.LisaException;

import javax.annotation.Nullable;

/**
 * Base of the asset implementations: holds the {@link AssetInfo} and gives the defaults of an
 * asset that contains no further parts and whose instances need no work to close.
 *
 * @param <C> the type of the live instances.
 */
public abstract class AbstractAsset<C> implements Asset<C>, Prefixable {

    private AssetInfo info = new AssetInfo();

    public AssetInfo getInfo() {
        return info;
    }

    public void setInfo(AssetInfo info) {
        this.info = info;
    }

    /**
     * Nothing to check by default.
     */
    public void verifyEnvironment(AssetContext context, ProgressCallback progress) throws LisaException {
    }

    /**
     * An asset without contained parts has nothing to visit.
     */
    public void visitParameters(AssetContext context, TypeModelVisitor visitor) throws LisaException {
    }

    /**
     * By default an instance stays usable until it is closed.
     */
    public boolean isInstanceOpen(AssetContext context, C instance, @Nullable ProgressCallback progress) throws LisaException {
        return instance != null;
    }

    /**
     * By default an instance holds nothing that must be released.
     */
    public void closeInstance(AssetContext context, C instance, @Nullable ProgressCallback progress) throws LisaException {
    }

    /**
     * Copies the state held here (a copy of the asset info) into the copy made by a subclass's
     * {@link #deepClone()}.
     *
     * @return the copy.
     */
    protected AbstractAsset<C> copyTo(AbstractAsset<C> copy) {
        copy.info = info == null ? null : info.clone();
        return copy;
    }

    @Override
    public String toString() {
        if (info != null && info.getName() != null) {
            return info.getName();
        }
        return getClass().getSimpleName();
    }

    /**
     * @return the prefix of the asset's generated URL and name; by default none, so that the
     *         {@link PrefixRegistry} takes the tag of the registered class. Subclasses name their own.
     */
    public String getPrefix(AssetContext context) {
        return null;
    }
}
