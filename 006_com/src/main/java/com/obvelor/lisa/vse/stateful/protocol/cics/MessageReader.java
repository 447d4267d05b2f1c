/*
 * Decodes a message body field by field, in the order MessageBuilder wrote it. Each read catches
 * its own failure and returns a default (false, 0 or null), so a short or malformed body never
 * throws, and callers cannot tell a real zero from a missing field.
 */
package com.obvelor.lisa.vse.stateful.protocol.cics;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

final class MessageReader {

    private ByteArrayInputStream bytes;
    private DataInputStream in;

    MessageReader(Message message) {
        this(message.getBody());
    }
    
    MessageReader(byte[] source) {
        bytes = new ByteArrayInputStream(source);
        in = new DataInputStream(bytes);
    }

    boolean readBoolean() {
        try {
            return in.readBoolean();
        } catch (Throwable th) {
            return false;
        }
    }

    byte readByte() {
        try {
            return in.readByte();
        } catch (Throwable th) {
            return 0;
        }
    }

    byte[] readArray() {
        try {
            return Utils.readArray(in);
        } catch (Throwable th) {
            return null;
        }
    }

    short readShort() {
        try {
            return in.readShort();
        } catch (Throwable th) {
            return 0;
        }
    }

    int readInt() {
        try {
            return in.readInt();
        } catch (Throwable th) {
            return 0;
        }
    }

    long readLong() {
        try {
            return in.readLong();
        } catch (Throwable th) {
            return 0l;
        }
    }

    /**
     * At the end of the body this returns an empty string, not null, because the terminator loop
     * also stops at the end of the stream.
     */
    String readString() {
        try {
            return Utils.readEBCDICString(in);
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * Returns null if any of the three strings fails to read.
     */
    CICSRegion readCICSRegion() {
        try {
            return new CICSRegion(Utils.readEBCDICString(in), Utils.readEBCDICString(in), Utils.readEBCDICString(in));
        } catch (Throwable th) {
            return null;
        }
    }

}
