/*
 * Starts an emulator for a named virtual device and waits on it, or stops one; the handle returned
 * by startAndWait is what stop takes.
 */
package com.obvelor.lisa.mobile.android;

import com.obvelor.lisa.mobile.utils.progress.ProgressMonitor;

import java.util.concurrent.TimeUnit;

public interface AndroidEmulator extends AndroidConstants {
    AndroidEmulatorProcess startAndWait(String avdName, long timeoutValue, TimeUnit timeoutUnit, int timeoutStartValue, ProgressMonitor progress) throws AndroidSdkException;

    void stop(AndroidEmulatorProcess emulatorProcess, long timeoutValue, TimeUnit timeoutUnit, ProgressMonitor progress) throws AndroidSdkException;
}
