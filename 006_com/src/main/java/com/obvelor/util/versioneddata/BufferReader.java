package com.obvelor.util.versioneddata;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

/**
 * Reads a structure from bytes that come in pieces.
 */
public class BufferReader {

    private final Structure structure;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    public BufferReader(Structure structure) {
        this.structure = structure;
    }

    /**
     * Reads the next piece.
     *
     * @return true while the structure needs more bytes, all of the buffer being taken; false once
     *         it is read, the buffer then being left after its last byte
     */
    public boolean readFrom(ByteBuffer buffer) {
        byte[] piece = new byte[buffer.remaining()];
        buffer.get(piece);
        received.write(piece, 0, piece.length);
        ByteArrayInputStream in = new ByteArrayInputStream(received.toByteArray());
        try {
            structure.read(in);
        } catch (EOFException e) {
            return true;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        buffer.position(buffer.position() - in.available());
        received.reset();
        return false;
    }
}
