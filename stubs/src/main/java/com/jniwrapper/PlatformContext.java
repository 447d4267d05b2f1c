/*
 * Stand-in for the JNIWrapper class of this name (TeamDev JNIWrapper, a native Windows library not served by
 * any registry). Here: tells the pointer length of the running JVM (4 bytes on a 32-bit JVM, else 8), and the OS.
 */
package com.jniwrapper;

public final class PlatformContext {
    private PlatformContext() {
    }

    public static int getPointerLength() {
        return "32".equals(System.getProperty("sun.arch.data.model")) ? 4 : 8;
    }

    public static boolean isMacOS() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
    }

    public static boolean isLinux() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("linux");
    }
}
