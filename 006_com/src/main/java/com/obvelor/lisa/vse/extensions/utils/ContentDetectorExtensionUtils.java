package com.obvelor.lisa.vse.extensions.utils;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.obvelor.lisa.vse.stateful.detection.detectors.ContentDetector;

import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ContentDetectorExtensionUtils {
    
    // Static Variables
    private static final Logger log = LoggerFactory.getLogger(ContentDetectorExtensionUtils.class);
    
    /**
     * Outer keys are held weakly and compared by identity, so each sentinel gets its own detector
     * map, and that map goes away once the sentinel is no longer reachable.
     */
    private static LoadingCache<Object, LoadingCache<String, ContentDetector>> detectorCache =
            CacheBuilder.newBuilder()
            .weakKeys()
            .build(new CacheLoader<Object, LoadingCache<String, ContentDetector>>() {
                public LoadingCache<String, ContentDetector> load(Object o) throws Exception {
                    // Detectors are held through soft references, so memory pressure can drop one,
                    // and the next lookup then builds a fresh instance with no earlier state.
                    return CacheBuilder.newBuilder()
                            .softValues()
                            .build(new CacheLoader<String, ContentDetector>() {
                        public ContentDetector load(String className) throws Exception {
                            // The named class needs a public no-argument constructor and must be a
                            // ContentDetector; any failure here comes back to the caller as
                            // ExecutionException.
                            return (ContentDetector) Class.forName(className).newInstance();
                        }
                    });
                }});
    
    /**
     * 
     * @param info      String class name of a ContentDetector
     * @param sentinel  Object that lives in the environment that invokes the detection logic.
     *                  On a VSETransaction this is your Virtual Service.
     * @return ContentDetector - An instance of the named detector for the given scope
     * @throws ExecutionException - if the detector could not be loaded or instantiated
     */
    public static ContentDetector getDetectorInstanceForInfo(String info, Object sentinel) throws ExecutionException {
        // A null sentinel or null class name is rejected by the cache, not treated as a scope of
        // its own.
        return detectorCache.get(sentinel).get(info);
    }
    
    /**
     * Convenient way to get a detector without a real exception handler.
     * 
     * @param info      String class name of a ContentDetector
     * @param sentinel  Object identifying the scope of the detector
     * @return either a {@link ContentDetector} or null if an exception was hit.
     */
    public static ContentDetector getDetectorInstanceOrNullForInfo(String info, Object sentinel) {
        try {
            return getDetectorInstanceForInfo(info, sentinel);
        } catch (Throwable ignore) {
            log.warn(ignore.getMessage(), ignore);
            return null;
        }
    }
    
    /**
     * Resets the state of any detectors within a scope identified by Object sentinel
     * @param sentinel Object identifying the scope of the detectors
     */
    public static void resetDetectors(Object sentinel) {
        // getIfPresent is used so that a reset never creates an empty scope; only detectors
        // already built are reset.
        LoadingCache<String, ContentDetector> detectors = detectorCache.getIfPresent(sentinel);
        if (detectors == null) {
            return;
        }
        for (ContentDetector detector : detectors.asMap().values()) {
            detector.reset();
        } 
    }
}
