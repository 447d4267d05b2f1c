package com.obvelor.util.versioneddata;

import java.util.Arrays;

/**
 * A fixed number of raw bytes.
 */
public class FixedField extends SimpleField {

    public FixedField(String name, int size) {
        super(name, size);
    }

    /**
     * Keeps the field size: shorter data is padded with zero bytes, longer data cut.
     */
    @Override
    public void setData(byte[] data) {
        this.data = Arrays.copyOf(data == null ? new byte[0] : data, this.data.length);
    }
}
