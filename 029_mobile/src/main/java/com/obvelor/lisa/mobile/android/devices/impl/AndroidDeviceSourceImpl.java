/*
 * Merges the Android devices reported by the ADB, SDK and Genymotion sources into one cached,
 * read-only list. Each available source is queried on its own thread of a three-thread pool. The
 * results are read back in the fixed order ADB, SDK, Genymotion, so when two sources report the
 * same UUID the earlier source's device is kept. The merged list is cached until clearCache; any
 * interruption, task failure or timeout discards it and raises a SourceException.
 */
package com.obvelor.lisa.mobile.android.devices.impl;

import com.obvelor.lisa.mobile.android.devices.AndroidDevice;
import com.obvelor.lisa.mobile.android.devices.AndroidDeviceSource;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.model.SourceException;
import com.obvelor.lisa.mobile.utils.model.concurrent.CallableQuery;
import com.obvelor.lisa.mobile.utils.model.impl.SourceImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AndroidDeviceSourceImpl extends SourceImpl<AndroidDevice> implements AndroidDeviceSource {
    public static final AndroidDeviceSourceImpl INSTANCE = new AndroidDeviceSourceImpl();
    /**
     * Upper bound for each Future.get below and for the final pool wait; a source that takes
     * longer fails the whole query instead of being skipped.
     */
    private static final int TIMEOUT = 60;
    private static final TimeUnit TIMEOUT_UNIT = TimeUnit.SECONDS;
    private List<AndroidDevice> devices;

    protected AndroidDeviceSourceImpl() { }

    @Override
    public synchronized void clearCache() {
        // Only this merged list is dropped here; the caches of the three underlying sources are
        // not touched by this method.
        devices = null;
        super.clearCache();
    }

    @Override
    public synchronized boolean isCached() {
        return devices != null || super.isCached();
    }

    @Override
    public synchronized List<AndroidDevice> query() throws SourceException {
        debug("query: begin");

        if (devices != null) {
            debug(String.format("query: end, returning cached list of %d devices", devices.size()));
            return devices;
        }

        // Assigned before querying; reset to null if a SourceException escapes, so later calls
        // query again instead of returning a partial list.
        devices = new ArrayList<>();

        try {
            // Run all the queries in parallel
            final ExecutorService threadPool = Executors.newFixedThreadPool(3);
            final List<Future<List<AndroidDevice>>> futures = new ArrayList<>();

            // An unavailable source is only logged and contributes nothing; with none available
            // the loop below has no futures and the result is an empty list.
            if (AdbSourceImpl.INSTANCE.isAvailable()) {
                futures.add(threadPool.<List<AndroidDevice>>submit(new CallableQuery<>(AdbSourceImpl.INSTANCE)));
            } else {
                info("The ADB source is not available.");
            }

            if (SdkSourceImpl.INSTANCE.isAvailable()) {
                futures.add(threadPool.<List<AndroidDevice>>submit(new CallableQuery<>(SdkSourceImpl.INSTANCE)));
            } else {
                info("The SDK source is not available.");
            }

            if (GenymotionSourceImpl.INSTANCE.isAvailable()) {
                futures.add(threadPool.<List<AndroidDevice>>submit(new CallableQuery<>(GenymotionSourceImpl.INSTANCE)));
            } else {
                info("The Genymotion source is not available.");
            }

            threadPool.shutdown();
            // Its boolean result is ignored: after at most 15 seconds the loop below still waits
            // on each future with its own 60-second limit.
            threadPool.awaitTermination(15L, TimeUnit.SECONDS);

            // Retrieve the available devices, skipping duplicates by UUID
            for (final Future<List<AndroidDevice>> f : futures) {
                nextDevice:
                for (final AndroidDevice d : f.get(TIMEOUT, TIMEOUT_UNIT)) {
                    for (final AndroidDevice existing : devices) {
                        // Example: if ADB and Genymotion both report UUID "1234", the ADB future
                        // is read first, so its device is added and the Genymotion copy is
                        // skipped.
                        if (StringUtils.equal(d.getUuid(), existing.getUuid())) {
                            debug(String.format("query: skipping existing device: %s", d));
                            continue nextDevice;
                        }
                    }

                    devices.add(d);
                }
            }

            threadPool.awaitTermination(TIMEOUT, TIMEOUT_UNIT);
        } catch (final InterruptedException | ExecutionException | TimeoutException e) {
            // A source that threw inside its task surfaces here as ExecutionException, and the
            // devices already merged from other sources are discarded along with the list.
            devices = null;
            throw new SourceException("An error occurred while retrieving the list of devices", e);
        }

        // Wrapped read-only so callers cannot change the cached list that later calls return.
        devices = Collections.unmodifiableList(devices);

        debug(String.format("query: end, returning %d devices", devices.size()));
        return devices;
    }

}
