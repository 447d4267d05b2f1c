package com.obvelor.util;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/** Objects saved to XML one after another, as payloads and properties are saved. */
class XMLObjectSerializationTest {

    static class Node {
        Node next;
    }

    @Test
    void aCircularObjectLeavesLaterXmlWithoutReferences() {
        Node loop = new Node();
        loop.next = loop;
        XMLObjectSerialization.safeObjectToXML(loop);
        Node shared = new Node();
        assertFalse(XMLObjectSerialization.safeObjectToXML(new Node[] {shared, shared}).contains("reference"));
    }
}
