package com.ca.sv.transbundle.strategy;

import com.ca.sv.transbundle.inputcontainer.ContentObject;

/**
 * Each strategy is responsible for 2 things:
 * 1. to create a TransSource, which can then get a set of content objects and process the transaction
 * 2. check if it "applies" or not, given a content object, mainly whether that content object contains the info required by this strategy
 */
public interface Strategy {

    /**
     * method to get a trans source, so the transactions can be processed
     * @return trans source
     */
    TransSource getTransSource();


    /**
     * method to check if this strategy applies to the content object or not.
     * A content object can be accepted by multiple strategies
     *
     * @param contentObject content object to check
     * @return true or false depending if this strategy applies or not
     */
    boolean doesApply(ContentObject contentObject);

    /**
     * Provides source info for content objects that do not carry any of their own.
     */
    TransSourceInfoProducer getTransSourceInfoProducer();
}
