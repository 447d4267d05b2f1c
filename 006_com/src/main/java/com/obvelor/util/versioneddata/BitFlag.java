package com.obvelor.util.versioneddata;

import java.io.DataInput;
import java.io.DataOutput;

/**
 * One bit of a number field of the same structure, bit 0 being the lowest. It takes no bytes of
 * its own.
 */
public class BitFlag extends DataItem {

    private final String field;
    private final int bit;

    public BitFlag(String name, String field, int bit) {
        super(name);
        this.field = field;
        this.bit = bit;
    }

    public boolean getBoolean() {
        return (parent.getInt(field) >> bit & 1) != 0;
    }

    public void setValue(boolean value) {
        int flags = parent.getInt(field);
        parent.setInt(field, value ? flags | 1 << bit : flags & ~(1 << bit));
    }

    @Override
    public String getString() {
        return Boolean.toString(getBoolean());
    }

    @Override
    public void read(DataInput in) {
    }

    @Override
    public void write(DataOutput out) {
    }
}
