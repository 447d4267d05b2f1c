/*
 * Stand-in for the JNIWrapper class of this name (TeamDev JNIWrapper, a native Windows library not served by
 * any registry). Here: a zero-terminated C string of fixed capacity, held in its buffer either as UTF-16LE
 * (unicode, wchar_t) or as one byte per character (ISO-8859-1).
 */
package com.jniwrapper;

public class Str extends Parameter {
    private final int maxLength;
    private final boolean unicode;

    /** A string holding value, with room for exactly its characters. */
    public Str(String value, boolean unicode) {
        this(value.length(), unicode);
        setValue(value);
    }

    /** An empty string with room for maxLength characters (plus the terminating zero). */
    public Str(int maxLength, boolean unicode) {
        if (maxLength < 0) {
            throw new IllegalArgumentException("Negative string length: " + maxLength);
        }
        this.maxLength = maxLength;
        this.unicode = unicode;
        setValue("");
    }

    private int charSize() {
        return unicode ? 2 : 1;
    }

    /** Length in bytes, including the terminating zero. */
    public int getLength() {
        return (maxLength + 1) * charSize();
    }

    public int getMaxLength() {
        return maxLength;
    }

    public boolean isUnicode() {
        return unicode;
    }

    /** The characters before the first zero. */
    public String getValue() {
        DataBuffer buffer = getDataBuffer();
        int offset = getDataBufferOffset();
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < maxLength; i++) {
            char c = unicode
                    ? (char) ((buffer.readByte(offset + 2 * i) & 0xFF) | ((buffer.readByte(offset + 2 * i + 1) & 0xFF) << 8))
                    : (char) (buffer.readByte(offset + i) & 0xFF);
            if (c == 0) {
                break;
            }
            value.append(c);
        }
        return value.toString();
    }

    /** Stores value, cut to the capacity, and zero-fills the rest. */
    public void setValue(String value) {
        DataBuffer buffer = getDataBuffer();
        int offset = getDataBufferOffset();
        for (int i = 0; i <= maxLength; i++) {
            char c = i < value.length() && i < maxLength ? value.charAt(i) : 0;
            if (unicode) {
                buffer.writeByte(offset + 2 * i, (byte) c);
                buffer.writeByte(offset + 2 * i + 1, (byte) (c >> 8));
            } else {
                buffer.writeByte(offset + i, (byte) (c > 0xFF ? '?' : c));
            }
        }
    }

    public void write(DataBuffer buffer, int bufferOffset, boolean includingReferenced) {
        copy(getDataBuffer(), getDataBufferOffset(), buffer, bufferOffset, getLength());
    }

    public void read(DataBuffer buffer, int bufferOffset, boolean includingReferenced) {
        copy(buffer, bufferOffset, getDataBuffer(), getDataBufferOffset(), getLength());
    }

    public String toString() {
        return getValue();
    }
}
