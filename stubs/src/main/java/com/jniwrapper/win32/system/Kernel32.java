/*
 * Stand-in for the JNIWrapper class of this name (TeamDev JNIWrapper, a native Windows library not served by
 * any registry). Here: the Windows kernel32.dll library. It cannot be loaded on this machine, so
 * getInstance() fails with UnsupportedOperationException.
 */
package com.jniwrapper.win32.system;

import com.jniwrapper.Function;

public final class Kernel32 {
    private Kernel32() {
    }

    public static Kernel32 getInstance() {
        throw new UnsupportedOperationException(
                "JNIWrapper native library is not available: kernel32.dll cannot be loaded");
    }

    /** The exported function of the given name. */
    public Function getFunction(String name) {
        throw new UnsupportedOperationException(
                "JNIWrapper native library is not available: cannot look up " + name + " in kernel32.dll");
    }
}
