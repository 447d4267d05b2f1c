package com.obvelor.util.versioneddata;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Text ended by a zero byte.
 */
public class ZStringField extends StringField {

    public ZStringField(String name, Charset charset) {
        super(name, 0, charset);
    }

    @Override
    public void read(DataInput in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (byte b = in.readByte(); b != 0; b = in.readByte()) {
            bytes.write(b);
        }
        data = bytes.toByteArray();
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.write(data);
        out.write(0);
    }
}
