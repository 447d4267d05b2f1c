package com.obvelor.lisa.vse.stateful.protocol.appc.packet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FH5FormatIOTest {

    @Test
    void zeroPaddedNamesAreWrittenBackAtTheirDeclaredLength() throws Exception {
        byte[] body = {0, 0, (byte) 0xd0, 0, 1,
                4, (byte) 0xc1, (byte) 0xc2, 0, 0, // program name "AB" padded to 4
                0, 0,
                3, (byte) 0xc3, 0, 0,              // LU name "C" padded to 3
                1, 2, 3, 4, 5, 6, 7, 8, 0, 0};
        Map<String, Object> ctx = new HashMap<>();
        FH5FormatIO io = new FH5FormatIO();
        io.readObj(ctx, new DataInputStream(new ByteArrayInputStream(body)));
        ctx.put(FH5FormatIO.FH5_DATA_LENGTH, (byte) (body.length + 4));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        io.writeObj(ctx, new DataOutputStream(out));
        byte[] written = out.toByteArray();
        assertArrayEquals(body, Arrays.copyOfRange(written, 4, written.length));
    }
}
