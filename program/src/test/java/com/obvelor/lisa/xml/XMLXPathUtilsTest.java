package com.obvelor.lisa.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The VTD XPath path reads namespaces from the text and encodes the text as its declaration says. */
class XMLXPathUtilsTest {

    @Test
    void singleQuotedNamespaceBeforeDoubleQuotedAttributeIsBound() throws Exception {
        String xml = "<r xmlns:p='urn:p' q=\"1\"><p:c>v</p:c></r>";
        assertEquals("v", XMLXPathUtils.vtdXpath(xml, "/r/p:c", null));
    }

    @Test
    void nonAsciiTextKeepsItsCharactersUnderTheDeclaredEncoding() throws Exception {
        assertEquals("caf\u00e9", XMLXPathUtils.vtdXpath("<a>caf\u00e9</a>", "/a", null));
        assertEquals("caf\u00e9", XMLXPathUtils.vtdXpath(
                "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><a>caf\u00e9</a>", "/a", null));
    }
}
