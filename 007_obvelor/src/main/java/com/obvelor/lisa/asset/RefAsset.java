package com.obvelor.lisa.asset;

import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * A reference to an asset stored in the {@link AssetDatabase} under the URL of its info. The
 * referenced asset is loaded with {@link #getAsset(AssetContext)}.
 *
 * @param <C> the type of the live instances of the referenced asset.
 */
public class RefAsset<C> implements Asset<C> {

    private AssetInfo info;

    public RefAsset() {
        this(new AssetInfo());
    }

    /**
     * A reference to the asset stored under the info's URL.
     */
    public RefAsset(AssetInfo info) {
        this.info = info == null ? new AssetInfo() : info.clone();
    }

    /**
     * A reference to the stored asset.
     */
    public RefAsset(Asset<? extends C> asset) {
        this(AssetUtils.getAssetInfo(asset));
    }

    /**
     * @return the referenced asset, loaded from the context's database.
     * @throws LisaException if the reference has no URL or nothing is stored under it.
     */
    @SuppressWarnings("unchecked")
    public Asset<C> getAsset(AssetContext context) throws LisaException {
        if (info.getUrl() == null) {
            throw new LisaException("Asset reference " + info + " has no URL", null);
        }
        Asset<?> asset = context.getAssetDatabase().loadAsset(context, info.getUrl());
        if (asset == null) {
            throw new LisaException("No asset is stored under " + info.getUrl(), null);
        }
        return (Asset<C>) asset;
    }

    public String getType() {
        return info.getType();
    }

    public AssetInfo getInfo() {
        return info;
    }

    public void setInfo(AssetInfo info) {
        this.info = info;
    }

    public String generateName(AssetContext context) {
        if (info.getName() != null) {
            return info.getName();
        }
        if (context != null && info.getUrl() != null) {
            AssetInfo stored = context.getAssetDatabase().getAssetInfo(context, info.getUrl());
            if (stored != null && stored.getName() != null) {
                return stored.getName();
            }
        }
        return info.getUrl();
    }

    public RefAsset<C> deepClone() {
        return new RefAsset<C>(info);
    }

    /**
     * A reference has nothing to evaluate; the referenced asset is evaluated once it is loaded.
     */
    public void evaluate(AssetContext context, TestExec testExec, ProgressCallback progress) throws LisaException {
    }

    public void verifyEnvironment(AssetContext context, ProgressCallback progress) throws LisaException {
        getAsset(context).verifyEnvironment(context, progress);
    }

    /**
     * The referenced asset is stored apart, so a reference contains no parts.
     */
    public void visitParameters(AssetContext context, TypeModelVisitor visitor) throws LisaException {
    }

    /**
     * The reference is held by the attributes of its element (see
     * {@link AssetClassRegistryImpl}); there is no content.
     */
    public void readFromXml(AssetContext context, Element element) throws LisaException {
    }

    public void writeToXml(AssetContext context, PrintWriter ps) {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RefAsset)) {
            return false;
        }
        String url = info.getUrl();
        return url != null && url.equals(((RefAsset<?>) o).info.getUrl());
    }

    @Override
    public int hashCode() {
        return info.getUrl() == null ? 0 : info.getUrl().hashCode();
    }

    @Override
    public String toString() {
        return String.valueOf(info);
    }
}
