package com.obvelor.util.versioneddata;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * A named part of a binary record: a field or a group of fields, read from and written to the
 * record's bytes in order.
 */
public abstract class DataItem {

    private final String name;

    /** The structure holding this item; fields whose length or value hangs on a sibling use it. */
    Structure parent;

    protected DataItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the value as text
     */
    public abstract String getString();

    public abstract void read(DataInput in) throws IOException;

    public abstract void write(DataOutput out) throws IOException;

    /**
     * Brings the fields this item depends on (lengths, counts) in line with its value; the
     * structure calls it before writing.
     */
    void update() {
    }

    /**
     * @return the bytes of this item as written
     */
    public byte[] getData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(out));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    @Override
    public String toString() {
        return getString();
    }
}
