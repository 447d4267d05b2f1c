/*
 * Keeps one JcoPlayback per client name in a Guava LoadingCache with no size limit or expiry, so
 * every caller using that client shares the playback and its JCo server. getOrCreate registers
 * destination and server properties before the lookup, because creating a playback builds and
 * looks up the server.
 */
package com.ca.sv.protocol.jcorfc.connector;

import com.ca.sv.protocol.jcoidoc.LisaDestinationAndServerDataProvider;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.obvelor.lisa.annotations.NonNls;

import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JcoPlaybackCache {
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Vendor.  All rights reserved";
    private static final Logger log = LoggerFactory.getLogger(JcoPlaybackCache.class);

    private static LisaDestinationAndServerDataProvider provider = LisaDestinationAndServerDataProvider.getInstance();

    /**
     * The loader runs only on a cache miss; an exception it throws reaches the getOrCreate caller
     * wrapped by the cache.
     */
    private static LoadingCache<String, JcoPlayback> cache = CacheBuilder.newBuilder().build(new CacheLoader<String, JcoPlayback>() {
        @Override
        public JcoPlayback load(String client) throws Exception {
            log.debug("Created a new JcoPlayback for {}", client);
            return new JcoPlayback(client);
        }
    });

    public static JcoPlayback getOrCreate(String client, String propertyFile, String repoName, String repoPropsFile) throws ExecutionException {
        log.debug("GetOrCreateInstance playback for {} with repository {}", client, repoName);
        // Properties are updated on every call, even when the playback is already cached.
        provider.addOrUpdateDestinationProperties(repoName, repoPropsFile);
        provider.addOrUpdateServerProperties(client, propertyFile);
        return cache.get(client);
    }

    /**
     * Returns null if getOrCreate has not yet created a playback for this client.
     */
    public static JcoPlayback getInstance(String client) {
        log.debug("GetInstance playback for {}", client);
        return cache.getIfPresent(client);
    }
}
