/*
 * Stand-in for the JNIWrapper class of this name (TeamDev JNIWrapper, a native Windows library not served by
 * any registry). Here: hands out memory blocks held in Java arrays; wrapping foreign native memory fails,
 * since the native library is not available on this machine.
 */
package com.jniwrapper;

public class DataBufferFactory {
    private static final DataBufferFactory INSTANCE = new DataBufferFactory();

    private DataBufferFactory() {
    }

    public static DataBufferFactory getInstance() {
        return INSTANCE;
    }

    public MemoryBuffer allocateMemoryBuffer(int length) {
        return new MemoryBuffer(length);
    }

    public MemoryBuffer createExternMemoryBuffer(long handle, int length) {
        throw new UnsupportedOperationException(
                "JNIWrapper native library is not available: native memory at 0x" + Long.toHexString(handle)
                        + " cannot be accessed");
    }
}
