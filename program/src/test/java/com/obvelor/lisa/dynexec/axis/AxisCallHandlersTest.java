package com.obvelor.lisa.dynexec.axis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.client.AxisClient;
import org.junit.jupiter.api.Test;

import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.ParameterList;

/**
 * The handlers a web service step puts on its Axis call: a generic header with namespaces reaches the SOAP
 * header, and a copied WS-Security setting is edited apart from its original.
 */
class AxisCallHandlersTest {

    @Test
    void genericHeaderWithNamespacesIsAddedToTheEnvelope() throws Exception {
        GenericHeader gh = new GenericHeader();
        gh.setNs(new ParameterList("wsa=http://www.w3.org/2005/08/addressing"));
        gh.setXML("<wsa:Action>urn:hello#greet</wsa:Action>");
        MessageContext mc = new MessageContext(new AxisClient());
        mc.setRequestMessage(new Message("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soapenv:Body><greet xmlns=\"urn:hello\"/></soapenv:Body></soapenv:Envelope>"));

        gh.processHandlerConfig(TestExec.makeSimpleTestExec(), null, null)[0].invoke(mc);

        String sent = mc.getRequestMessage().getSOAPPartAsString();
        assertTrue(sent.contains("Action>urn:hello#greet</"), sent);
    }

    @Test
    void editingACopiedSecuritySettingLeavesTheOriginal() throws Exception {
        WSS4JInfo.Timestamp item = new WSS4JInfo.Timestamp();
        WSS4JInfo.SecurityHeader header = new WSS4JInfo.SecurityHeader();
        header.setItems(new WSS4JInfo.SecurityHeaderItem[] {item});
        WSS4JInfo info = new WSS4JInfo();
        info.setHeaders(new WSS4JInfo.SecurityHeader[] {header});

        WSS4JInfo copy = (WSS4JInfo) info.clone();
        copy.getHeaders()[0].setRole("changed");
        copy.getHeaders()[0].getItems()[0].setEnabled(true);

        assertNull(info.getHeaders()[0].getRole());
        assertFalse(info.getHeaders()[0].getItems()[0].isEnabled());
        assertEquals("changed", copy.getHeaders()[0].getRole());
    }
}
