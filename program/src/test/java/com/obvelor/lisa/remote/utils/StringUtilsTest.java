package com.obvelor.lisa.remote.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StringUtilsTest {

    /** A character outside the basic plane is allowed in XML and is kept. */
    @Test
    void safeXmlKeepsSupplementaryCharacter() {
        String text = "a\uD83D\uDE00b";
        assertEquals(text, StringUtils.toSafeXMLString(text));
    }
}
