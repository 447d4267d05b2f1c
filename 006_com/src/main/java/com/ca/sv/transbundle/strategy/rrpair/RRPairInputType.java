/*
 * Maps each RR pair content kind to the RRPairContent predicate that recognises its name.
 */
package com.ca.sv.transbundle.strategy.rrpair;

/**
 * Simple enum for identifying RRPairContent types for RRPairTransSourceInfo
 */
public enum RRPairInputType {
    REQUEST(RRPairContent::isRequest),
    RESPONSE(RRPairContent::isResponse),
    REQUEST_METADATA(RRPairContent::isRequestMetaData),
    RESPONSE_METADATA(RRPairContent::isResponseMetaData),
    DEFAULT_REQUEST_METADATA(RRPairContent::isDefaultRequestMetaData),
    DEFAULT_RESPONSE_METADATA(RRPairContent::isDefaultResponseMetaData);

    private NameMatcher matcher;


    RRPairInputType(NameMatcher matcher) {
        this.matcher = matcher;
    }

    /**
     * Returns the first constant in declaration order whose predicate matches, or null if none
     * does. For example, "GetZip-req.xml" gives REQUEST.
     */
    public static RRPairInputType getTypeForName(String name) {
        for (RRPairInputType rrPairInputType : RRPairInputType.values()) {
            if (rrPairInputType.matcher.nameMatches(name)) {
                return rrPairInputType;
            }
        }
        return null;
    }

}
