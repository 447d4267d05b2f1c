package com.obvelor.util.versioneddata;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A flag byte followed, when the flag is set, by an item.
 */
public class OptionalField extends DataItem {

    private final DataItem item;
    private boolean present;

    public OptionalField(String name, DataItem item) {
        super(name);
        this.item = item;
    }

    public boolean getBoolean() {
        return present;
    }

    public void setValue(boolean present) {
        this.present = present;
    }

    /**
     * @return the item, there whether the flag is set or not
     */
    public DataItem getItem() {
        return item;
    }

    @Override
    public String getString() {
        return Boolean.toString(present);
    }

    @Override
    public void read(DataInput in) throws IOException {
        present = in.readBoolean();
        if (present) {
            item.read(in);
        }
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeBoolean(present);
        if (present) {
            item.write(out);
        }
    }
}
