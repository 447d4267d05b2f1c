/*
 * Resolves an SDK installation: its home, subdirectories and commands by Dir and Cmd, plus adb and
 * emulator wrappers.
 */
package com.obvelor.lisa.mobile.android;

import java.io.File;

public interface AndroidSdk extends AndroidConstants {
    AndroidDebugBridge getAdb();

    AndroidEmulator getEmulator();

    File getAndroidHome() throws AndroidSdkException;

    File getDir(Dir dir) throws AndroidSdkException;

    String getCmd(Cmd cmd) throws AndroidSdkException;

    String[] getSupportedBuildTools();
}
