package com.ca.sv.transbundle.strategy;

import com.ca.sv.transbundle.inputcontainer.ContentObject;

/**
 * The SpecContentFactory creates {@link SpecContent} instances for content objects
 */
public interface SpecContentFactory {
    /**
     * Implementations may return null on failure, as DefaultSpecContentFactory does.
     */
    SpecContent createSpecContent(ContentObject contentObject, SpecAnalyzer specAnalyzer);
}
