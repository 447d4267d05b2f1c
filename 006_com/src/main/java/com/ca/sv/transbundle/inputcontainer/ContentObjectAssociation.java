package com.ca.sv.transbundle.inputcontainer;

import com.ca.sv.transbundle.strategy.Strategy;

/**
 * A content object with the strategy that will process it, or null when no strategy applies.
 */
public class ContentObjectAssociation {
    private final ContentObject contentObject;
    private final Strategy strategy;

    public ContentObjectAssociation(ContentObject contentObject, Strategy strategy) {
        this.contentObject = contentObject;
        this.strategy = strategy;
    }

    public ContentObject getContentObject() {
        return contentObject;
    }

    public Strategy getStrategy() {
        return strategy;
    }
}
