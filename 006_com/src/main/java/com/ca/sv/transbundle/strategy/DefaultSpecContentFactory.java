package com.ca.sv.transbundle.strategy;

import com.ca.sv.transbundle.inputcontainer.ContentObject;

/**
 * A factory for creating the default spec content implementation {@link DefaultSpecContent}
 */
public class DefaultSpecContentFactory implements SpecContentFactory {


    /**
     * Throws a {@link SpecStrategyException} when building the content fails.
     */
    @Override
    public SpecContent createSpecContent(ContentObject contentObject, SpecAnalyzer specAnalyzer) {
        SpecContent specContent = null;

        try {
            specContent = new DefaultSpecContent(specAnalyzer.createSpecProcessor(contentObject), specAnalyzer.createTransactionProcessor(), specAnalyzer.createTransSourceInfoProducer(), contentObject);
        } catch (Exception e) {
            throw new SpecStrategyException(e.getMessage(), e);
        }
        return specContent;
    }

}
