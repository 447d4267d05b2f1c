package com.obvelor.util.versioneddata;

import java.io.DataInput;
import java.io.IOException;

/**
 * Raw bytes whose length is held in another field of the same structure, plus an offset: with
 * length field LL and offset -4 the data is LL - 4 bytes long. Writing the structure sets the
 * length field from the data.
 */
public class VariableField extends SimpleField {

    private final String lengthField;
    private final int offset;

    public VariableField(String name, String lengthField, int offset) {
        super(name, 0);
        this.lengthField = lengthField;
        this.offset = offset;
    }

    @Override
    public void read(DataInput in) throws IOException {
        data = new byte[Math.max(0, parent.getInt(lengthField) + offset)];
        super.read(in);
    }

    @Override
    void update() {
        parent.setInt(lengthField, data.length - offset);
    }
}
