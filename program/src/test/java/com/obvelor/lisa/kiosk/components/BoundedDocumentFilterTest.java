package com.obvelor.lisa.kiosk.components;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.text.PlainDocument;

import org.junit.jupiter.api.Test;

/** Typed or pasted text, which goes through replace, is cut at the limit. */
class BoundedDocumentFilterTest {

    @Test
    void replaceKeepsTheLimit() throws Exception {
        PlainDocument doc = new PlainDocument();
        doc.setDocumentFilter(new BoundedDocumentFilter(3));
        doc.replace(0, 0, "abcdef", null);
        assertEquals("abc", doc.getText(0, doc.getLength()));
    }
}
