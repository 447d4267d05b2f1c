package com.obvelor.util.versioneddata;

import com.obvelor.util.BinaryUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A field holding plain bytes; unless a subclass says otherwise it reads and writes as many bytes
 * as it holds.
 */
public abstract class SimpleField extends DataItem {

    protected byte[] data;

    protected SimpleField(String name, int size) {
        super(name);
        data = new byte[size];
    }

    @Override
    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data == null ? new byte[0] : data;
    }

    /**
     * @return the bytes as hex digits
     */
    @Override
    public String getString() {
        return BinaryUtil.toHex(data);
    }

    @Override
    public void read(DataInput in) throws IOException {
        in.readFully(data);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.write(data);
    }
}
