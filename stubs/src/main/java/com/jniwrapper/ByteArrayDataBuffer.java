/*
 * Part of the stand-in for JNIWrapper (TeamDev JNIWrapper, a native Windows library not served by any registry).
 * Here: the common base of the stand-in buffers, which keep their bytes in a Java array (little-endian, as on
 * Windows), since no native memory is available.
 */
package com.jniwrapper;

abstract class ByteArrayDataBuffer implements DataBuffer {
    private byte[] bytes;

    ByteArrayDataBuffer(int length) {
        bytes = new byte[length];
    }

    int size() {
        return bytes.length;
    }

    /** Sets the size to exactly the given length, keeping the leading bytes. */
    void setSize(int length) {
        byte[] copy = new byte[length];
        System.arraycopy(bytes, 0, copy, 0, Math.min(length, bytes.length));
        bytes = copy;
    }

    /** Checks (or, for a growable buffer, makes) room for count bytes at offset. */
    void ensure(int offset, int count) {
        if (offset < 0 || offset + count > bytes.length) {
            throw new MemoryAccessViolationException("Access outside the buffer: offset " + offset + ", "
                    + count + " bytes, buffer length " + bytes.length);
        }
    }

    public byte readByte(int offset) {
        ensure(offset, 1);
        return bytes[offset];
    }

    public void writeByte(int offset, byte value) {
        ensure(offset, 1);
        bytes[offset] = value;
    }

    private long readBytes(int offset, int count) {
        ensure(offset, count);
        long value = 0;
        for (int i = count - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[offset + i] & 0xFF);
        }
        return value;
    }

    private void writeBytes(int offset, int count, long value) {
        ensure(offset, count);
        for (int i = 0; i < count; i++) {
            bytes[offset + i] = (byte) (value >>> (8 * i));
        }
    }

    public int readInt(int offset) {
        return (int) readBytes(offset, 4);
    }

    public void writeInt(int offset, int value) {
        writeBytes(offset, 4, value);
    }

    public long readLong(int offset) {
        return readBytes(offset, 8);
    }

    public void writeLong(int offset, long value) {
        writeBytes(offset, 8, value);
    }

    public long readPointer(int offset) {
        return PlatformContext.getPointerLength() == 4 ? readInt(offset) & 0xFFFFFFFFL : readLong(offset);
    }

    public void writePointer(int offset, long value) {
        if (PlatformContext.getPointerLength() == 4) {
            writeInt(offset, (int) value);
        } else {
            writeLong(offset, value);
        }
    }
}
