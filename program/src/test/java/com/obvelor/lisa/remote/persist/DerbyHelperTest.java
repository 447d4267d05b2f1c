package com.obvelor.lisa.remote.persist;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.sql.Connection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DerbyHelperTest {

    @TempDir
    Path dir;

    @Test
    void embeddedConnectionLogsInWithTheConfiguredUser() throws Exception {
        System.setProperty("derby.system.home", dir.toString());
        System.setProperty("lisadb.broker.embedded.user", "pf");
        System.setProperty("lisadb.broker.embedded.password", "secret");
        try (Connection c = DerbyHelper.getEmbddedConnection(getClass().getClassLoader())) {
            assertEquals("pf", c.getMetaData().getUserName());
        }
    }
}
