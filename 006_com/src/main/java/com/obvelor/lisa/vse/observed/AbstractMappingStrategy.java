package com.obvelor.lisa.vse.observed;

import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Abstract implementation of a mapping strategy. The template method pattern
 * is used to implement the mapping strategy in the concrete classes:
 * <ul>
 *    <li><code>matchSample</code> is defined here</li>
 *    <li><code>filter</code> must be implemented by the concrete strategies to 
 * perform the filtering.</li>
 * </ul>
 */
public abstract class AbstractMappingStrategy implements ObservedSystemMappingStrategy {

    /**
     * {@inheritDoc}
     */
    public Sample matchSample(Request request, TransientResponse response, Collection<Sample> samples, long observedRunOffset) {
        // The caller's collection is copied so that filter can remove entries without changing the
        // samples held by the caller.
        List<Sample> workSamples = new ArrayList<Sample>(samples);
        filter(request, response, workSamples);
        // When filtering leaves nothing, null is returned and the caller gets no sample.
        if (workSamples.isEmpty()) {
            return null;
        } else if (workSamples.size() == 1) {
            return workSamples.get(0);
        } else {
            // Select the sample whose offset is closest to the given offset, for example:
            //    Offset = 8 minutes
            //    Dist 1 from  7 minutes = 1 minutes
            //    Dist 2 from 10 minutes = 2 minutes
            // Select dist 1. On ties the earlier sample is kept.
            Sample bestSample = workSamples.get(0);
            long bestDist = StrictMath.abs(bestSample.getOffset() - observedRunOffset);
            // A later sample replaces the current best only when strictly closer, so among equal
            // distances the first in list order wins.
            for (int loop = 1; loop < workSamples.size(); loop++) {
                Sample sample = workSamples.get(loop);
                long testDist = StrictMath.abs(sample.getOffset() - observedRunOffset);
                if (testDist < bestDist) {
                    bestDist = testDist;
                    bestSample = sample;
                }
            }

            return bestSample;
        }
    }

    /**
     * Implementation specific filtering given the incoming request and
     * a collection of samples. The concrete classes are responsible for
     * defining how this matching is done.
     * 
     * @param request the given request
     * @param response transient response we need to respond with
     * @param samples the samples to filter
     */
    protected abstract void filter(Request request, TransientResponse response, Collection<Sample> samples);
}
