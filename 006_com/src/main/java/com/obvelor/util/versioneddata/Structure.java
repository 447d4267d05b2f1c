package com.obvelor.util.versioneddata;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A group of items read and written one after the other. The getters and setters by name give
 * null, 0 or false for an item the structure does not have, and setting one is ignored.
 */
public class Structure extends DataItem {

    private final List<DataItem> items = new ArrayList<>();

    public Structure(String name) {
        super(name);
    }

    public void add(DataItem item) {
        item.parent = this;
        items.add(item);
    }

    public List<DataItem> getItems() {
        return items;
    }

    /**
     * @return the first item of the name, or null
     */
    public DataItem getItem(String name) {
        for (DataItem item : items) {
            if (item.getName().equals(name)) {
                return item;
            }
        }
        return null;
    }

    public int getInt(String name) {
        DataItem item = getItem(name);
        return item instanceof OrdinalField ? ((OrdinalField) item).getInt() : 0;
    }

    public void setInt(String name, int value) {
        DataItem item = getItem(name);
        if (item instanceof OrdinalField) {
            ((OrdinalField) item).setValue(value);
        }
    }

    public byte getByte(String name) {
        return (byte) getInt(name);
    }

    public void setByte(String name, byte value) {
        setInt(name, value);
    }

    public boolean getBoolean(String name) {
        DataItem item = getItem(name);
        if (item instanceof BitFlag) {
            return ((BitFlag) item).getBoolean();
        }
        if (item instanceof OptionalField) {
            return ((OptionalField) item).getBoolean();
        }
        return getInt(name) != 0;
    }

    public void setBoolean(String name, boolean value) {
        DataItem item = getItem(name);
        if (item instanceof BitFlag) {
            ((BitFlag) item).setValue(value);
        } else {
            setInt(name, value ? 1 : 0);
        }
    }

    public String getString(String name) {
        DataItem item = getItem(name);
        return item == null ? null : item.getString();
    }

    public void setString(String name, String text) {
        DataItem item = getItem(name);
        if (item instanceof StringField) {
            ((StringField) item).setString(text);
        }
    }

    /**
     * Sets a fixed length text, padding it with the given character.
     */
    public void setString(String name, String text, char pad) {
        DataItem item = getItem(name);
        if (item instanceof PicXField) {
            ((PicXField) item).setString(text, pad);
        } else {
            setString(name, text);
        }
    }

    public byte[] getData(String name) {
        DataItem item = getItem(name);
        return item == null ? null : item.getData();
    }

    public void setData(String name, byte[] data) {
        DataItem item = getItem(name);
        if (item instanceof SimpleField) {
            ((SimpleField) item).setData(data);
        }
    }

    /**
     * @return the name of the structure
     */
    @Override
    public String getString() {
        return getName();
    }

    /**
     * Reads the items from the stream, taking no more bytes than they need.
     */
    public void read(InputStream in) throws IOException {
        read((DataInput) new DataInputStream(in));
    }

    @Override
    public void read(DataInput in) throws IOException {
        for (DataItem item : items) {
            item.read(in);
        }
    }

    @Override
    public void write(DataOutput out) throws IOException {
        for (DataItem item : items) {
            item.update();
        }
        for (DataItem item : items) {
            item.write(out);
        }
    }
}
