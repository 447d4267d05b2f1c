package com.obvelor.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/** An XML document parsed and queried as the steps and the test file reader do. */
class XMLUtilsTest {

    @Test
    void parsesAndQueriesChildren() throws Exception {
        Element order = XMLUtils.openXMLDocFromStrBuffer(
                "<?xml version=\"1.0\"?><order id=\"7\"><item>pen</item><item>ink</item><note><![CDATA[a<b]]></note></order>")
                .getDocumentElement();
        assertEquals("pen", XMLUtils.findChildGetItsText(order, "item"));
        assertArrayEquals(new String[] {"pen", "ink"}, XMLUtils.findChildrenGetTheirText(order, "item"));
        assertEquals("dflt", XMLUtils.findChildGetItsText(order, "missing", "dflt"));
        assertEquals("a<b", XMLUtils.findChildGetItsFirstCDATAText(order, "note"));
        assertEquals("7", XMLUtils.getAttributeOrChildText(order, "id"));
    }
}
