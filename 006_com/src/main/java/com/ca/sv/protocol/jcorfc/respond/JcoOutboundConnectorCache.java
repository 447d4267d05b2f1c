/*
 * Keeps one JcoOutboundConnector per destination name in a static map shared by all callers,
 * creating it atomically on the first request. Each get also passes the destination's property
 * file to the shared data provider. When the provider reports that the properties were added or
 * changed, the cached connector is invalidated before it is returned.
 */
package com.ca.sv.protocol.jcorfc.respond;

import com.ca.sv.protocol.jcoidoc.LisaDestinationAndServerDataProvider;
import com.ca.sv.protocol.jcorfc.connector.JcoOutboundConnector;
import com.obvelor.lisa.annotations.NonNls;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JcoOutboundConnectorCache {
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";
    private static final Logger log = LoggerFactory.getLogger(JcoOutboundConnectorCache.class);
    /**
     * Entries are never removed, so a connector, once created, stays for the life of the class.
     */
    private static final ConcurrentMap<String, JcoOutboundConnector> destinationCache = new ConcurrentHashMap<>();

    public static JcoOutboundConnector get(String destination, String propertyFile) throws ExecutionException {
        JcoOutboundConnector connector = destinationCache.computeIfAbsent(destination, s -> new JcoOutboundConnector(s));
        if (LisaDestinationAndServerDataProvider.getInstance().addOrUpdateDestinationProperties(destination, propertyFile)) {
            connector.invalidate();
        }
        return connector;
    }
}
