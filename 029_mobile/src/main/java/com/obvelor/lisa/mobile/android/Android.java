/*
 * Entry point to Android tooling: one shared instance, built from AndroidImpl, hands out the SDK,
 * Genymotion support and a device source, and can be reset or refreshed.
 */
package com.obvelor.lisa.mobile.android;

import com.obvelor.lisa.mobile.android.devices.AndroidDeviceSource;
import com.obvelor.lisa.mobile.android.genymotion.Genymotion;
import com.obvelor.lisa.mobile.android.impl.AndroidImpl;
import com.obvelor.lisa.mobile.utils.model.SourceException;

@SuppressWarnings("unused")
public interface Android {
    Android INSTANCE = new AndroidImpl();
    AndroidSdk getSdk();
    Genymotion getGenymotion();
    AndroidDeviceSource getDeviceSource() throws SourceException;

    void reset() throws AndroidSdkException;

    void refresh();
}
