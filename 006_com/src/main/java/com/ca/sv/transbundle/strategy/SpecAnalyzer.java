/*
 * Supplies the collaborators a spec content needs: a processor per content object, a transaction
 * processor and a source info producer, plus an applicability test.
 */
package com.ca.sv.transbundle.strategy;

import com.ca.sv.transbundle.inputcontainer.ContentObject;

/**
 * Each implementation should expose these 4 methods
 */
public interface SpecAnalyzer {
    SpecProcessor createSpecProcessor(ContentObject contentObject);

    SpecTransactionProcessor createTransactionProcessor();

    TransSourceInfoProducer createTransSourceInfoProducer();

    boolean doesApply(ContentObject contentObject);
}
