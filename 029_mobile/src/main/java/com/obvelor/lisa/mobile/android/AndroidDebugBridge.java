package com.obvelor.lisa.mobile.android;

import java.util.concurrent.TimeUnit;

public interface AndroidDebugBridge extends AndroidConstants {
    /**
     * Returns adb command
     *
     * @return the adb command that then can be run
     * @throws AndroidSdkException If the method cannot return a command name for some reason
     */
    String getCmd() throws AndroidSdkException;

    void startServer(long timeoutValue, TimeUnit timeoutUnit) throws AndroidSdkException;

    void killServer(long timeoutValue, TimeUnit timeoutUnit) throws AndroidSdkException;

    boolean waitForDevice(String serial, long timeoutValue, TimeUnit timeoutUnit) throws AndroidSdkException;

    int findAvailablePort(int portStart, long timeoutValue, TimeUnit timeoutUnit) throws AndroidSdkException;

    String[][] devices(long timeoutValue, TimeUnit timeoutUnit) throws AndroidSdkException;

    int getScreenOrientation(String serial, long timeoutValue, TimeUnit timeoutUnit) throws AndroidSdkException;

    /**
     * Message for a failed findAvailablePort search.
     */
    static final String ERR_CANNOT_FIND_PORT = "Cannot find an available port";
}
