package com.obvelor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Posted form text decoded as the parameter lists and the HTTP protocol do. */
class HtmlUtilsTest {

    @Test
    void decodeFromPOSTReturnsTextWithLonePercentUnchanged() {
        assertEquals("50% off", HtmlUtils.decodeFromPOST("50% off"));
    }
}
