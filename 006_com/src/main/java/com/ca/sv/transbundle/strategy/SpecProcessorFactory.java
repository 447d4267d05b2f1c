package com.ca.sv.transbundle.strategy;

/**
 * class job is to create the spec processors
 */
public interface SpecProcessorFactory {
    /**
     * Takes no arguments, unlike SpecAnalyzer.createSpecProcessor.
     */
    public SpecProcessor createSpecProcessor();
}
