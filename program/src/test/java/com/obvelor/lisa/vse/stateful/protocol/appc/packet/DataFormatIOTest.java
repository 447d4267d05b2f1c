package com.obvelor.lisa.vse.stateful.protocol.appc.packet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DataFormatIOTest {

    @Test
    void aBlockWithoutDataCommandBytesIsLeftUnread() throws Exception {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(new byte[] {0, 6, 2, (byte) 0xff, 0x11, 0x22}));
        Map<String, Object> ctx = new HashMap<>();
        new DataFormatIO().readObj(ctx, dis);
        assertFalse(ctx.containsKey("data_binaryBody"));
        assertEquals(6, dis.available());
    }
}
