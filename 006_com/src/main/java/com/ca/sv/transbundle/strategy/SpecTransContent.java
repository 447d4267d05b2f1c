package com.ca.sv.transbundle.strategy;

import java.util.Map;

/**
 * Interface representing the spec content for the request or the response of a transaction.
 */
public interface SpecTransContent {
    /**
     * returns the body of the spec content, which could be referenced from different context based on the spec type or spec version.
     * @return the spec content body
     */
    String getBody();

    /**
     * Get a Map of known metaData/headers which belongs to the body
     * @return the metadata of the content
     */
    Map<String, String> getMetaData();

    /**
     * Get a map of known argument / parameters for a request
     * @return the arguments of the content
     */
    Map<String, String> getArguments();

    /**
     * Getter for a  Map of custom name value pair which belong to the content
     * @return the attributes of the specification
     */
    public Map<String, String> getAttributes();

}
