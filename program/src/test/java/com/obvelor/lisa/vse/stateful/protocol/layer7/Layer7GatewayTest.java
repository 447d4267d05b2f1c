package com.obvelor.lisa.vse.stateful.protocol.layer7;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.obvelor.lisa.vse.Rules;

import org.junit.jupiter.api.Test;

/** The migration tool is started with one argument per field, whatever the fields hold. */
public class Layer7GatewayTest {

    @Test
    public void eachFieldIsOneArgument() {
        String[] command = new Layer7Gateway().getCMT2Commands(Rules.getLayer7ExportEntityCommand(),
                "/opt/gmu dir/GatewayMigrationUtility.jar", "gateway.example.com", "8443", "admin",
                "it's secret", "Order \"Status\" Service", "/opt/gmu dir/exported-layer7-service");
        assertArrayEquals(new String[] { "java", "-Dfile.encoding=UTF-8", "-jar",
                "/opt/gmu dir/GatewayMigrationUtility.jar", "exportEntity", "-h", "gateway.example.com", "-p", "8443",
                "-u", "admin", "-x", "it's secret", "-t", "service", "-n", "Order \"Status\" Service",
                "--sourceUrls=yes", "-o", "/opt/gmu dir/exported-layer7-service" }, command);
    }
}
