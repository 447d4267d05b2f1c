/*
 * Stand-in for the JNIWrapper class of this name (TeamDev JNIWrapper, a native Windows library not served by
 * any registry). Here: a scratch buffer held in a Java array that grows as it is written; reading beyond what
 * was written gives zeros.
 */
package com.jniwrapper;

public class TemporaryDataBuffer extends ByteArrayDataBuffer {
    public TemporaryDataBuffer() {
        super(16);
    }

    void ensure(int offset, int count) {
        if (offset >= 0 && offset + count > size()) {
            setSize(Math.max(offset + count, size() * 2));
        }
        super.ensure(offset, count);
    }
}
