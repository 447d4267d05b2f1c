package com.obvelor.lisa.invoke.api.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** XML-like text keeps a literal ampersand, also as its last character. */
class CDataAdapterTest {

    @Test
    void keepsLiteralAmpersands() throws Exception {
        assertEquals("<![CDATA[<a>R&D</a>&]]>", new CDataAdapter().marshal("<a>R&D</a>&"));
    }
}
