package com.ca.sv.transbundle.strategy;

/**
 * The SpecInfo is a generic interface to expose the spec id or spec name
 */
public interface SpecInfo {
    /**
     * getter to the spec name (spec id)
     * @return the spec name
     */
    public String getName();
}
