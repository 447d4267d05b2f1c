package com.obvelor.lisa.kiosk.ws;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs one or more web service calls in sequence, returning an array of results.
 * This isn't really meant for calls to the same web service (the web service should
 * handle that itself, obviously), more for things like calling two web services to do
 * two unique things.
 */
public final class CompoundCall extends Call {

    /** the list of calls to run in sequence */
    private List<Call> calls = new ArrayList<Call>();
    
    /**
     * Creates a new CompoundCall.
     */
    public CompoundCall(ResultHandler outHandler) {
        super(outHandler);
    }
    
    /**
     * Adds a call to this compound call.
     */
    public void addCall(Call call) {
        calls.add(call);
    }
    
    /**
     * Returns the number of calls currently added.
     */
    public int getCallCount() {
        return calls.size();
    }
    
    /**
     * {@inheritDoc}
     */
    protected Object executeCall()
            throws Exception {
        // execute each call in order, return an array of their results
        Object[] results = new Object[calls.size()];
        for (int loop = 0; loop < calls.size(); loop++)
            results[loop] = calls.get(loop).executeCall();
        return results;
    }
}
