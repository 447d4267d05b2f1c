/*
 * Sorts ContentObjects by name using the inherited prefix and response-number rules, falling back
 * to case-sensitive String.compareTo on the full names.
 */
package com.ca.sv.transbundle.strategy.rrpair;

import com.ca.sv.transbundle.inputcontainer.ContentObject;

import java.util.Comparator;

/**
 * Orders ContentObjects by name using the RRPair ordering rules
 */
public class RRContentObjectComparator extends RRBaseComparator implements Comparator<ContentObject> {

    @Override
    public int compare(ContentObject contentObject1, ContentObject contentObject2) {
        String contentName1 = contentObject1.getName();
        String contentName2 = contentObject2.getName();

        // The lambda captures both names so the base class can tie-break without knowing about
        // ContentObject.
        return compare(contentName1, contentName2, () -> contentName1.compareTo(contentName2));
    }


}
