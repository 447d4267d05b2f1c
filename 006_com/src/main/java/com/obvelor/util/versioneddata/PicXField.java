package com.obvelor.util.versioneddata;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Text of a fixed number of bytes (COBOL PIC X(n)). Shorter text is padded, by default with zero
 * bytes, which getString leaves off again.
 */
public class PicXField extends StringField {

    public PicXField(String name, int size, Charset charset) {
        super(name, size, charset);
    }

    @Override
    public String getString() {
        int end = data.length;
        while (end > 0 && data[end - 1] == 0) {
            end--;
        }
        return new String(data, 0, end, charset);
    }

    @Override
    public void setString(String text) {
        setString(text, '\0');
    }

    public void setString(String text, char pad) {
        byte[] bytes = text == null ? new byte[0] : text.getBytes(charset);
        byte[] result = Arrays.copyOf(bytes, data.length);
        if (bytes.length < result.length) {
            Arrays.fill(result, bytes.length, result.length, String.valueOf(pad).getBytes(charset)[0]);
        }
        data = result;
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
