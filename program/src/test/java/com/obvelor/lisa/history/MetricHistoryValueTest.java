package com.obvelor.lisa.history;

import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import com.obvelor.util.XMLUtils;

class MetricHistoryValueTest {

    @Test
    void valueWithoutNumberReadsBackFromItsOwnXml() throws Exception {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        new MetricHistoryValue().writeXML(pw);
        pw.flush();
        Element e = XMLUtils.openXMLDocFromStrBuffer(sw.toString(), false).getDocumentElement();
        assertNull(new MetricHistoryValue(e).getValue());
    }
}
