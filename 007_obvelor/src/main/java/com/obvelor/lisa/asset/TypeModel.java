package com.obvelor.lisa.asset;

import com.obvelor.lisa.test.LisaException;

/**
 * Common base of the parts of the type model (assets, payloads, operations): each has a type and
 * can hand its contained parts to a {@link TypeModelVisitor}.
 */
public interface TypeModel {

    /**
     * @return the type (class name of the live object) of this part.
     */
    String getType();

    /**
     * Hands every contained part (parameter) to the visitor; a part the visitor returns in place of
     * the one it was given replaces it.
     */
    void visitParameters(AssetContext context, TypeModelVisitor visitor) throws LisaException;
}
