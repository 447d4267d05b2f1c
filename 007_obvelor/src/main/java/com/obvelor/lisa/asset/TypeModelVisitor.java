package com.obvelor.lisa.asset;

import com.obvelor.lisa.test.LisaException;

/**
 * Visits the parts of a type model tree (see {@link TypeModel#visitParameters}).
 */
public interface TypeModelVisitor {

    /**
     * Visits one part.
     *
     * @return the part to keep in the tree: the given one, or a replacement.
     */
    <T extends TypeModel> T visit(AssetContext context, T typeModel) throws LisaException;
}
