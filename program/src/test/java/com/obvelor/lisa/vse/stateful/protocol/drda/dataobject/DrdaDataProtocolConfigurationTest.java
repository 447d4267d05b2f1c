package com.obvelor.lisa.vse.stateful.protocol.drda.dataobject;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvelor.lisa.repo.ProjectUtils;
import com.obvelor.lisa.vse.stateful.protocol.drda.DrdaTransportProtocol;
import com.obvelor.util.XMLUtils;

import org.junit.jupiter.api.Test;

class DrdaDataProtocolConfigurationTest {

    @Test
    void takesTheTargetPortFromThePortSetting() throws Exception {
        DrdaTransportProtocol protocol = new DrdaTransportProtocol();
        protocol.initialize(XMLUtils.openXMLDocFromStrBuffer("<Protocol><listenPortText>4000</listenPortText>"
                + "<targetHostText>db2host</targetHostText><targetPortText>50000</targetPortText>"
                + "<db2IpAddressesUnparsed>10.0.0.1</db2IpAddressesUnparsed></Protocol>", false).getDocumentElement());

        DrdaDataProtocolConfiguration config = new DrdaDataProtocolConfiguration(protocol, ProjectUtils.createTestExec());

        assertEquals("db2host", config.getTargetHost());
        assertEquals(50000, config.getTargetPort());
    }
}
