package com.obvelor.lisa.history;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import com.obvelor.util.XMLUtils;

class CycleMessageTest {

    @Test
    void messageWithoutTimeStampPrints() throws Exception {
        String xml = "<Msg><Body>hello</Body><Type>E</Type><time>0</time></Msg>";
        Element e = XMLUtils.openXMLDocFromStrBuffer(xml, false).getDocumentElement();
        String s = new CycleMessage(e).toString();
        assertTrue(s.contains("hello"));
        assertFalse(s.contains("timestamp"));
    }

    @Test
    void companionWithUnknownTypeGivesNull() throws Exception {
        CycleMessage m = new CycleMessage("companion`: [UNKNOWN] long text");
        assertNull(m.exportCompanionAsJson(new JSONObject()));
    }
}
