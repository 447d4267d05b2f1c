/*
 * Builds a message body in memory through chained append calls, then wraps the bytes in a new
 * request or a reply. Numbers use DataOutputStream big-endian encoding, strings are EBCDIC and
 * zero-terminated, and byte arrays carry an int length, matching what MessageReader reads back.
 */
package com.obvelor.lisa.vse.stateful.protocol.cics;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class MessageBuilder {

    /**
     * Nothing is ever cleared, so each createMessage call takes a snapshot of all bytes appended
     * so far.
     */
    private ByteArrayOutputStream bytes;
    private DataOutputStream out;

    MessageBuilder() {
        bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
    }

    MessageBuilder append(boolean value) {
        try {
            out.writeBoolean(value);
            out.flush();
        } catch (IOException ioe) {
            // Do nothing.
        }
        return this;
    }

    MessageBuilder append(byte value) {
        try {
            out.writeByte(value);
            out.flush();
        } catch (IOException ioe) {
            // Do nothing.
        }
        return this;
    }

    MessageBuilder append(short value) {
        try {
            out.writeShort(value);
            out.flush();
        } catch (IOException ioe) {
            // Do nothing.
        }
        return this;
    }

    MessageBuilder append(int value) {
        try {
            out.writeInt(value);
            out.flush();
        } catch (IOException ioe) {
            // Do nothing.
        }
        return this;
    }

    MessageBuilder append(long value) {
        try {
            out.writeLong(value);
            out.flush();
        } catch (IOException ioe) {
            // Do nothing.
        }
        return this;
    }

    /**
     * Writes the bytes with no length prefix, so the reader must already know how many to expect;
     * null writes nothing.
     */
    MessageBuilder appendRaw(byte[] array) {
        try {
            if (array != null) {
                out.write(array);
            }
            out.flush();
        } catch (IOException ioe) {
            // Do nothing.
        }
        return this;
    }

    /**
     * A null array is written as length 0 and reads back as an empty array, not null.
     */
    MessageBuilder append(byte[] array) {
        try {
            Utils.writeArray(out, array);
            out.flush();
        } catch (IOException ioe) {
            // Do nothing.
        }
        return this;
    }

    MessageBuilder append(String string) {
        try {
            Utils.writeEBCDICString(out, string);
            out.flush();
        } catch (IOException ioe) {
            // Do nothing.
        }
        return this;
    }

    MessageBuilder append(CICSRegion region) {
        // Writes three zero-terminated strings in the same order that MessageReader.readCICSRegion
        // reads them.
        return append(region.getSysId()).append(region.getJobName()).append(region.getAppId());
    }

    Message createMessage() {
        return createMessage(null);
    }

    /**
     * With a null originator the result is a new request; otherwise it is a reply carrying the
     * originator's id and endpoint.
     */
    Message createMessage(Message originator) {
        Message message = new Message(originator);
        message.setBody(bytes.toByteArray());
        return message;
    }

}
