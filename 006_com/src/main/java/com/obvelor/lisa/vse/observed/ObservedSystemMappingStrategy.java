package com.obvelor.lisa.vse.observed;

import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;

import java.util.Collection;

/** 
 * Strategies for finding the correct sample from a collection of them given an input request.
 * <p>Things we might want to use:
 * <ul>
 *      <li>individual headers
 *      <li>query parameters (maybe Read From Request better?)
 *      <li>data
 * </ul>
 */
public interface ObservedSystemMappingStrategy {

    /** Match the sample. */
    Sample matchSample(Request request, TransientResponse response, Collection<Sample> bucket, long offset);

} // ObservedSystemMappingStrategy
