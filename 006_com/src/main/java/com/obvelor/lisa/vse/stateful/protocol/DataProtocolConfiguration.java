/*
 * Holds a data protocol's settings as string values over a map of defaults, where requestSide
 * starts as true.
 */
package com.obvelor.lisa.vse.stateful.protocol;

import com.google.common.collect.ImmutableMap;
import com.obvelor.lisa.common.LisaComponentConfig;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.DataProtocolConfig;

import java.util.Map;

public abstract class DataProtocolConfiguration extends LisaComponentConfig {
    private static final String REQUEST_SIDE = "requestSide";
    
    private static final ImmutableMap<String, String> defaults = ImmutableMap.of(
            REQUEST_SIDE, "true");
    
    public DataProtocolConfiguration() {
        super(defaults);
    }

    public DataProtocolConfiguration(Map<String, String> addlDefaults) {
        // The base defaults go in first. Guava's builder rejects duplicate keys, so the additional
        // defaults must not repeat requestSide.
        super(ImmutableMap.<String, String>builder().putAll(defaults).putAll(addlDefaults).build());
    }

    public boolean isRequestSide() {
        // Parsed with Boolean.valueOf, so any stored value other than true, in any case, reads as
        // false.
        return Boolean.valueOf(getUnparsed(REQUEST_SIDE));
    }
    
    public void setRequestSide(boolean requestSide) {
        putUnparsed(REQUEST_SIDE, String.valueOf(requestSide));
    }

    public void populateConfiguration(DataProtocolConfig dpc) {
        
    }

    public void overlayConfig(DataProtocolConfiguration dpConfig, TestExec tw) {
        // no op.  Subclasses should override
    }
	
}
