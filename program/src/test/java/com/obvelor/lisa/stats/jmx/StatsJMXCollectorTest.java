package com.obvelor.lisa.stats.jmx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvelor.lisa.test.TestRuns;

import java.io.ByteArrayInputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;

import com.obvelor.lisa.coordinator.RunInfo;
import com.obvelor.lisa.stats.MetricCollector;

/**
 * A JMX metric of a staging document reads an MBean attribute of this JVM through a JSR-160 connector
 * served here.
 */
class StatsJMXCollectorTest {

    @Test
    void readsAnMBeanAttributeThroughTheJsr160Connector() throws Exception {
        int port = TestRuns.freePort();
        Registry r = LocateRegistry.createRegistry(port);
        JMXConnectorServer cs = JMXConnectorServerFactory.newJMXConnectorServer(
                new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi"), null,
                ManagementFactory.getPlatformMBeanServer());
        cs.start();
        try {
            String stg = new String(getClass().getResourceAsStream("jmx.stg").readAllBytes(), StandardCharsets.UTF_8)
                    .replace("PORT", String.valueOf(port));
            RunInfo ri = new RunInfo(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(stg.getBytes(StandardCharsets.UTF_8))));
            MetricCollector mc = (MetricCollector) ri.getMetrics().get(0);
            mc.initialize();
            assertTrue(mc.isInitialized());
            assertEquals(ManagementFactory.getRuntimeMXBean().getName(), mc.getCurrentValue());
        } finally {
            cs.stop();
            UnicastRemoteObject.unexportObject(r, true);
        }
    }
}
