package com.obvelor.util.versioneddata;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

/**
 * A run of items of one kind, as many as a number field of the same structure says. Each item is
 * named by its index.
 */
public class ArrayedField extends DataItem {

    private final String countField;
    private final IntFunction<DataItem> factory;
    private final List<DataItem> items = new ArrayList<>();

    /**
     * @param factory creates the item for an index
     */
    public ArrayedField(String name, String countField, IntFunction<DataItem> factory) {
        super(name);
        this.countField = countField;
        this.factory = factory;
    }

    public int getItemCount() {
        return items.size();
    }

    public DataItem getItem(int index) {
        return items.get(index);
    }

    /**
     * @return a new item, added at the end
     */
    public DataItem addItem() {
        DataItem item = factory.apply(items.size());
        item.parent = parent;
        items.add(item);
        return item;
    }

    /**
     * Sets the count field to the number of items.
     */
    @Override
    public void update() {
        parent.setInt(countField, items.size());
    }

    @Override
    public String getString() {
        return Integer.toString(items.size());
    }

    @Override
    public void read(DataInput in) throws IOException {
        items.clear();
        for (int i = parent.getInt(countField); i > 0; i--) {
            addItem().read(in);
        }
    }

    @Override
    public void write(DataOutput out) throws IOException {
        for (DataItem item : items) {
            item.write(out);
        }
    }
}
