/*
 * Gives the LisaJSON view of an entry on which Filter matches and PagedJsonListSpec sorts.
 */
package com.ca.sv.remote;

import com.ca.lisa.core.json.LisaJSON;

@FunctionalInterface
public interface JsonRetriever<T> {
    LisaJSON getJSON(T entry);
}
