/*
 * Stand-in for the JNIWrapper class of this name (TeamDev JNIWrapper, a native Windows library not served by
 * any registry). Here: the memory a parameter is written to and read from, addressed by byte offset.
 */
package com.jniwrapper;

public interface DataBuffer {
    byte readByte(int offset);

    void writeByte(int offset, byte value);

    int readInt(int offset);

    void writeInt(int offset, int value);

    long readLong(int offset);

    void writeLong(int offset, long value);

    /** Reads a pointer value of {@link PlatformContext#getPointerLength()} bytes. */
    long readPointer(int offset);

    /** Writes a pointer value of {@link PlatformContext#getPointerLength()} bytes. */
    void writePointer(int offset, long value);
}
