package com.obvelor.util.versioneddata;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.function.IntFunction;

/**
 * An item whose kind depends on the value of a number field of the same structure; a value
 * without a case gives no item and no bytes.
 */
public class SwitchCaseItem extends DataItem {

    private final String selector;
    private final IntFunction<DataItem> cases;
    private DataItem item;
    private int value;

    /**
     * @param cases creates the item for a value of the selector field, or gives null
     */
    public SwitchCaseItem(String name, String selector, IntFunction<DataItem> cases) {
        super(name);
        this.selector = selector;
        this.cases = cases;
    }

    /**
     * @return the item for the selector's current value, or null; it is made anew when the value
     *         changes
     */
    public DataItem getItem() {
        int current = parent.getInt(selector);
        if (item == null || current != value) {
            value = current;
            item = cases.apply(current);
            if (item != null) {
                item.parent = parent;
            }
        }
        return item;
    }

    @Override
    public String getString() {
        DataItem current = getItem();
        return current == null ? "" : current.getString();
    }

    @Override
    public void read(DataInput in) throws IOException {
        if (getItem() != null) {
            item.read(in);
        }
    }

    @Override
    public void write(DataOutput out) throws IOException {
        if (getItem() != null) {
            item.write(out);
        }
    }
}
