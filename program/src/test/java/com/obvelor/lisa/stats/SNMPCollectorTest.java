package com.obvelor.lisa.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import com.obvelor.lisa.coordinator.RunInfo;

/**
 * An SNMP metric of a staging document reads a value from an snmp4j agent answering here.
 */
class SNMPCollectorTest {

    @Test
    void readsTheValueOfAnOidFromTheAgent() throws Exception {
        DefaultUdpTransportMapping udp = new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0"));
        Snmp agent = new Snmp(udp);
        agent.addCommandResponder(e -> {
            PDU p = e.getPDU();
            p.setType(PDU.RESPONSE);
            p.get(0).setVariable(new TimeTicks(4242));
            try {
                e.getMessageDispatcher().returnResponsePdu(e.getMessageProcessingModel(), e.getSecurityModel(),
                        e.getSecurityName(), e.getSecurityLevel(), p, e.getMaxSizeResponsePDU(),
                        e.getStateReference(), new StatusInformation());
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        agent.listen();
        try {
            String stg = new String(getClass().getResourceAsStream("snmp.stg").readAllBytes(), StandardCharsets.UTF_8)
                    .replace("PORT", String.valueOf(udp.getListenAddress().getPort()));
            RunInfo ri = new RunInfo(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(stg.getBytes(StandardCharsets.UTF_8))));
            MetricCollector mc = (MetricCollector) ri.getMetrics().get(0);
            mc.initialize();
            assertTrue(mc.isInitialized());
            assertEquals(4242L, mc.getCurrentValue());
            mc.close();
        } finally {
            agent.close();
        }
    }

    @Test
    void keepsSnmpV1WhenWrittenAndReadBack() throws Exception {
        SNMPCollector v1 = new SNMPCollector("127.0.0.1", "1.3.6.1.2.1.1.3.0", "1", "public", 161, true);
        StringWriter xml = new StringWriter();
        PrintWriter ps = new PrintWriter(xml);
        ps.print("<Metric>");
        v1.subWriteXML(ps);
        ps.print("</Metric>");
        ps.flush();
        v1.stopCollecting();

        SNMPCollector read = new SNMPCollector();
        read.initializeCollector(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.toString().getBytes(StandardCharsets.UTF_8))).getDocumentElement());
        read.stopCollecting();
        assertTrue(read.snmpV1);
    }
}
