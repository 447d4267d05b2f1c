package com.obvelor.util.versioneddata;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Text in the record's character set, written as a 2 byte length followed by the bytes.
 */
public class StringField extends SimpleField {

    protected final Charset charset;

    public StringField(String name, int size, Charset charset) {
        super(name, size);
        this.charset = charset;
    }

    @Override
    public String getString() {
        return new String(data, charset);
    }

    public void setString(String text) {
        setData(text == null ? null : text.getBytes(charset));
    }

    @Override
    public void read(DataInput in) throws IOException {
        data = new byte[in.readUnsignedShort()];
        super.read(in);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeShort(data.length);
        super.write(out);
    }
}
