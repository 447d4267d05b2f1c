/*
 * Stand-in for the JNIWrapper class of this name (TeamDev JNIWrapper, a native Windows library not served by
 * any registry). Here: the base of the value types passed to native functions. A parameter keeps its value in
 * a data buffer at an offset and can write it to, or read it from, another buffer.
 */
package com.jniwrapper;

public abstract class Parameter {
    private DataBuffer dataBuffer;
    private int dataBufferOffset;

    /** A parameter that keeps its value in a buffer of its own. */
    protected Parameter() {
        this(new TemporaryDataBuffer(), 0);
    }

    protected Parameter(DataBuffer dataBuffer, int dataBufferOffset) {
        this.dataBuffer = dataBuffer;
        this.dataBufferOffset = dataBufferOffset;
    }

    /** Length of the value in bytes. */
    public abstract int getLength();

    public abstract void write(DataBuffer buffer, int bufferOffset, boolean includingReferenced);

    public abstract void read(DataBuffer buffer, int bufferOffset, boolean includingReferenced);

    public DataBuffer getDataBuffer() {
        return dataBuffer;
    }

    public int getDataBufferOffset() {
        return dataBufferOffset;
    }

    /**
     * Moves the value's storage to the given buffer and offset; with copyValue the current value is
     * written there first, else the value becomes whatever the buffer holds.
     */
    public void setDataBuffer(DataBuffer buffer, int offset, boolean copyValue) {
        if (copyValue) {
            write(buffer, offset, false);
        }
        dataBuffer = buffer;
        dataBufferOffset = offset;
    }

    /** Puts the value into a call's argument buffer. */
    public void push(DataBuffer buffer, int bufferOffset, boolean includingReferenced) {
        write(buffer, bufferOffset, includingReferenced);
    }

    /** Takes the value back from a call's argument buffer. */
    public void pop(DataBuffer buffer, int bufferOffset, boolean includingReferenced) {
        read(buffer, bufferOffset, includingReferenced);
    }

    public void acceptIOPerformer(IOPerformer io, DataBuffer buffer, int offset, boolean reading,
                                  boolean includingReferenced) {
        io.doParameterIO(this, buffer, offset, includingReferenced);
    }

    /** Copies length bytes between buffers (used by value types whose value is a byte block). */
    static void copy(DataBuffer from, int fromOffset, DataBuffer to, int toOffset, int length) {
        for (int i = 0; i < length; i++) {
            to.writeByte(toOffset + i, from.readByte(fromOffset + i));
        }
    }

    /** Prefixes every line of text with the given number of spaces. */
    protected static String indent(String text, int spaces) {
        StringBuilder prefix = new StringBuilder();
        for (int i = 0; i < spaces; i++) {
            prefix.append(' ');
        }
        StringBuilder result = new StringBuilder();
        String[] lines = text.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                result.append('\n');
            }
            result.append(prefix).append(lines[i]);
        }
        return result.toString();
    }
}
