/*
 * Stand-in for the JNIWrapper class of this name (TeamDev JNIWrapper, a native Windows library not served by
 * any registry). Here: a fixed-length memory block held in a Java array. It has no native address, so
 * getHandle() and setupReallocation() fail: the native library is not available on this machine.
 */
package com.jniwrapper;

public class MemoryBuffer extends ByteArrayDataBuffer {
    MemoryBuffer(int length) {
        super(length);
    }

    public int getLength() {
        return size();
    }

    public void resize(int length) {
        setSize(length);
    }

    public long getHandle() {
        throw new UnsupportedOperationException(
                "JNIWrapper native library is not available: a memory block has no native address");
    }

    public void setupReallocation(long newHandle, int length) {
        throw new UnsupportedOperationException(
                "JNIWrapper native library is not available: native memory cannot be reallocated");
    }
}
