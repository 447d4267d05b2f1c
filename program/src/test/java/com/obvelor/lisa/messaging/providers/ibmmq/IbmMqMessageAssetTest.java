package com.obvelor.lisa.messaging.providers.ibmmq;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * A message asset with a text payload and a display payload, written with writeToXml and read back with
 * readFromXml, keeps both.
 */
class IbmMqMessageAssetTest {

    @Test
    void textAndDisplayPayloadSurviveAnXmlRoundTrip() throws Exception {
        IbmMqMessageAsset written = new IbmMqMessageAsset();
        written.setPayload("<order id=\"1\"/>");
        written.setDisplayPayload("order 1");
        StringWriter xml = new StringWriter();
        PrintWriter ps = new PrintWriter(xml);
        ps.print("<Message>");
        written.writeToXml(null, ps);
        ps.print("</Message>");
        ps.flush();

        Element element = XMLUtils.openXMLDocFromStrBuffer(xml.toString(), false).getDocumentElement();
        IbmMqMessageAsset read = new IbmMqMessageAsset();
        read.readFromXml(null, element);

        assertEquals("<order id=\"1\"/>", read.getPayload());
        assertEquals("order 1", read.getDisplayPayload());
    }
}
