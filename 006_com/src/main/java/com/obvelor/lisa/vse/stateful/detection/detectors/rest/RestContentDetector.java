package com.obvelor.lisa.vse.stateful.detection.detectors.rest;

import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.stateful.detection.detectors.ContentDetector;
import com.obvelor.lisa.vse.stateful.model.BodyCarrier;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocolConfiguration;
import com.obvelor.lisa.vse.stateful.protocol.rest.RestDataProtocolConfiguration;
import com.obvelor.util.StrUtil;

public class RestContentDetector extends ContentDetector {

    @NonNls public static final String copyrightNotice = "Copyright 2014 CA, Inc. All rights reserved";

    /**
     * Volatile so getDetectedConfig sees the configuration created under the lock in
     * createDetectedConfig.
     */
    private volatile RestDataProtocolConfiguration detectedRestDataProtocolConfig = null;

    /**
     * return true if the request operation is set
     * assume that the operation will either be an empty string or a string of the following format:
     * "<restMethod> <URI>"
     */
    @Override
    public boolean payloadMatches(BodyCarrier payload) {
        // sanity check
        if (!(payload instanceof Request))
            return false;

        String operation = ((Request) payload).getOperation();
        if (!validOperation(operation))
            return false;

        // rule store update
        updateRestRuleStore(operation);
        return true;
    }

    /**
     * Sanity check whether the operation tag is correct
     * Assume that the operation will either be an empty string or a string of the following format:
     * "<restMethod> <URI>" E.g. GET /someresource/id1234
     */
    private boolean validOperation(String operation) {
        // assume operation will either be empty or in the form "<method> <path>"
        return enoughData(operation) &&
                goodAction(operation) &&
                goodPath(operation);
    }

    /**
     * A space is required because the method and path are split on the first space.
     */
    private boolean enoughData(String operation) {
        return !StrUtil.isEmpty(operation) && operation.indexOf(' ') > -1;
    }

    private boolean goodAction(String operation) {
        // Takes the text before the first space, so a leading space yields an empty action and is
        // rejected.
        String action = operation.substring(0, operation.indexOf(' '));
        return !StrUtil.isEmpty(action) && isValidAction(action);
    }

    private boolean goodPath(String operation) {
        // Empty pieces are dropped, so several spaces between method and path are accepted; the
        // second non-empty piece is taken as the path.
        Iterable<String> parts = Splitter.on(' ').trimResults().omitEmptyStrings().split(operation);
        if (Iterables.size(parts) < 2)
            return false;
        String path = Iterables.get(parts, 1);
        // Checks that the path is a plausible HTTP path or absolute URL
        return path.matches("^(/|http)[/.a-zA-Z0-9-_~!$&'()*+,;=:@%]*$");
    }

    private boolean isValidAction(String action){
        // The final false argument is passed to StrUtil along with the fixed HTTP method names.
        return StrUtil.isStringInStrings(action, new String[] {"OPTIONS", "GET", "HEAD", "POST",
                "PUT", "DELETE", "TRACE", "CONNECT"}, false);
    }

    /**
     * Create RestDataProtocolConfiguration if it doesn't exist
     */
    public synchronized RestDataProtocolConfiguration createDetectedConfig(){
        // Synchronized so concurrent calls create only one configuration and share it.
        if (detectedRestDataProtocolConfig == null)
            detectedRestDataProtocolConfig = new RestDataProtocolConfiguration();
        return detectedRestDataProtocolConfig;
    }

    /**
     * Add rest operation (should be in the form "<method> <path>") to the rule store.
     */
    public void updateRestRuleStore(String operation){
        createDetectedConfig()
                .getRestAnalyser().add(operation);
    }

    @Override
    public DataProtocolConfiguration getDetectedConfig() {
        return detectedRestDataProtocolConfig;
    }

    /**
     * Returning false means this detector is not limited in how many transactions it processes.
     */
    @Override
    protected boolean limitTransactionsProcessed() {
        return false;
    }
}//class
