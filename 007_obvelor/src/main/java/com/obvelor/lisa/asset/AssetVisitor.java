package com.obvelor.lisa.asset;

import com.obvelor.lisa.test.LisaException;

/**
 * A {@link TypeModelVisitor} that is only interested in assets. Other parts (payloads, operations)
 * are passed through, and the assets they contain are visited.
 */
public abstract class AssetVisitor implements TypeModelVisitor {

    /**
     * Visits one asset.
     *
     * @return the asset to keep in the tree: the given one, or a replacement.
     */
    public abstract <C> Asset<C> visit(AssetContext context, Asset<C> asset) throws LisaException;

    @SuppressWarnings("unchecked")
    public <T extends TypeModel> T visit(AssetContext context, T typeModel) throws LisaException {
        if (typeModel instanceof Asset<?>) {
            return (T) visit(context, (Asset<?>) typeModel);
        }
        // not an asset: look for assets inside it
        if (typeModel != null) {
            typeModel.visitParameters(context, this);
        }
        return typeModel;
    }
}
