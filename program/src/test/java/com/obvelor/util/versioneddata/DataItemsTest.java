package com.obvelor.util.versioneddata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;

import org.junit.jupiter.api.Test;

/** Record formats read from text. */
class DataItemsTest {

    @Test
    void charsetNameWithHyphenIsRead() throws Exception {
        DataItems items = new DataItems(new StringReader("charset UTF-16BE; Rec { Text picx(2); }"), new FieldParser[0]);
        DataItem item = items.readDataItem("Rec", null, new byte[] { 0, 'A' });
        assertEquals("A", ((Structure) item).getItem("Text").getString());
    }
}
