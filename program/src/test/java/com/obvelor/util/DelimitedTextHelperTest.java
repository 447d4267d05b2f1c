package com.obvelor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/** Text payloads turned into XML and back. */
class DelimitedTextHelperTest {

    @Test
    void fixedWidthSplitsEveryChunk() throws Exception {
        assertEquals(Arrays.asList("ab", "cd"),
                new ArrayList<String>(DelimitedTextHelper.fixedWidthStringToMap("abcd", 2, null).values()));
    }

    @Test
    void lineDelimitedTextComesBackUnchanged() throws Exception {
        String text = "first line\r\nsecond line\r\n";
        assertEquals(text, DelimitedTextHelper.xmlToLineDelimitedString(DelimitedTextHelper.lineDelimitedStringToXml(text, null)));
    }
}
