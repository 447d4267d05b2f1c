/*
 * Stand-in for the JNIWrapper class of this name (TeamDev JNIWrapper, a native Windows library not served by
 * any registry). Here: the buffer of a parameter that holds no value of its own: writes are dropped, reads
 * give zero.
 */
package com.jniwrapper;

public final class NullBuffer implements DataBuffer {
    private static final NullBuffer INSTANCE = new NullBuffer();

    private NullBuffer() {
    }

    public static NullBuffer getInstance() {
        return INSTANCE;
    }

    public byte readByte(int offset) {
        return 0;
    }

    public void writeByte(int offset, byte value) {
    }

    public int readInt(int offset) {
        return 0;
    }

    public void writeInt(int offset, int value) {
    }

    public long readLong(int offset) {
        return 0;
    }

    public void writeLong(int offset, long value) {
    }

    public long readPointer(int offset) {
        return 0;
    }

    public void writePointer(int offset, long value) {
    }
}
