/*
 * Holds the payload mappings of one mapping document; the list starts empty and the getter hands
 * back the same list, so additions through it change this document.
 */
package com.obvelor.util.copybook.beans.mapping;

import com.google.common.collect.Lists;

import java.util.List;

public class PayloadMappingDoc {
    private List<PayloadMapping> payloadMappings = Lists.newArrayList();

    public List<PayloadMapping> getPayloadMappings() {
        return payloadMappings;
    }

    public void setPayloadMappings(List<PayloadMapping> payloadMappings) {
        this.payloadMappings = payloadMappings;
    }

    @Override
    public String toString() {
        // Each element prints through its own toString, which for PayloadMapping lists every field
        // by reflection.
        return "PayloadMappingDoc{" +
               "payloadMappings=" + payloadMappings +
               '}';
    }
}
