package com.obvelor.lisa.vse.observed;

import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;

import java.util.Collection;
import java.util.Iterator;

/**
 * Mapping strategy for samples read from a data set: the "id" column of a record names the
 * operation it was observed for, so only the samples whose id equals the request's operation are
 * kept. Among those, the one closest in time is chosen (see AbstractMappingStrategy).
 */
public class DataSetDataProviderMappingStrategy extends AbstractMappingStrategy {

    @Override
    protected void filter(Request request, TransientResponse response, Collection<Sample> samples) {
        String operation = request == null ? null : request.getOperation();
        Iterator<Sample> iterator = samples.iterator();
        while (iterator.hasNext()) {
            Sample sample = iterator.next();
            if (operation == null || !operation.equals(sample.getId())) {
                iterator.remove();
            }
        }
    }
}
