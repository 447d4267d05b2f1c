package com.obvelor.lisa.history;

import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class MetricHistoryValueTest {

    @Test
    void valueWithoutNumberReadsBackFromItsOwnXml() throws Exception {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        new MetricHistoryValue().writeXML(pw);
        pw.flush();
        Element e = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(sw.toString().getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        assertNull(new MetricHistoryValue(e).getValue());
    }
}
