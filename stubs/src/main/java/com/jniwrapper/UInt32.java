/*
 * Stand-in for the JNIWrapper class of this name (TeamDev JNIWrapper, a native Windows library not served by
 * any registry). Here: an unsigned 32-bit integer (C DWORD), held in 4 little-endian bytes of its buffer.
 */
package com.jniwrapper;

public class UInt32 extends Parameter implements IntegerParameter {
    private static final long MAX = 0xFFFFFFFFL;

    public UInt32() {
        this(0);
    }

    public UInt32(long value) {
        setValue(value);
    }

    public int getLength() {
        return 4;
    }

    public long getValue() {
        return getDataBuffer().readInt(getDataBufferOffset()) & MAX;
    }

    public void setValue(long value) {
        if (value < 0 || value > MAX) {
            throw new IllegalArgumentException("Value out of UInt32 range: " + value);
        }
        getDataBuffer().writeInt(getDataBufferOffset(), (int) value);
    }

    public void write(DataBuffer buffer, int bufferOffset, boolean includingReferenced) {
        buffer.writeInt(bufferOffset, (int) getValue());
    }

    public void read(DataBuffer buffer, int bufferOffset, boolean includingReferenced) {
        setValue(buffer.readInt(bufferOffset) & MAX);
    }

    public boolean equals(Object other) {
        return other instanceof UInt32 && ((UInt32) other).getValue() == getValue();
    }

    public int hashCode() {
        return (int) getValue();
    }

    public String toString() {
        return Long.toString(getValue());
    }
}
