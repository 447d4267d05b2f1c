package com.obvelor.lisa.vse.jdbc.driver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRuns;

import java.sql.DriverManager;

import org.junit.jupiter.api.Test;

/**
 * A JDBC client on this machine gets rows through the simulation driver from a virtual service (a JDBC
 * listen, service image and respond model run by the engine), on a free port.
 */
class DriverTest {

    @Test
    void aClientGetsRowsFromAVirtualService() throws Exception {
        int port = TestRuns.freePort();
        TestCase tc = TestRuns.load(getClass(), "people.vsm");
        tc.prepare();
        TestExec ts = new TestExec(tc, "run", null, 1, 0);
        ts.setStateValue("port", String.valueOf(port));
        Thread service = new Thread(() -> {
            try {
                tc.executeTest(ts);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        service.setDaemon(true);
        service.start();

        Class.forName(Driver.class.getName());
        try (java.sql.Connection c = DriverManager.getConnection("jdbc:lisasim:driver=org.apache.derby.jdbc.EmbeddedDriver;state=PLAYBACK;jdbcSimPort="
                + port + ";url=jdbc:derby:memory:none");
                java.sql.ResultSet rs = c.createStatement().executeQuery("SELECT ID, NAME FROM PEOPLE")) {
            assertTrue(rs.next());
            assertEquals(1, rs.getInt("ID"));
            assertEquals("Ann", rs.getString(2));
            assertTrue(rs.next());
            assertEquals("Bob", rs.getString("NAME"));
            assertFalse(rs.next());
        }
    }

    /** A stored procedure that counts its runs. */
    public static class Proc {
        static int runs;

        public static void run(java.sql.ResultSet[] out) throws Exception {
            runs++;
            out[0] = new org.apache.derby.jdbc.EmbeddedDriver().connect("jdbc:default:connection", null)
                    .createStatement().executeQuery("VALUES 1");
        }
    }

    @Test
    void aCallableQueryRunsOnce() throws Exception {
        Class.forName(Driver.class.getName());
        try (java.sql.Connection c = DriverManager.getConnection(
                "jdbc:lisasim:driver=org.apache.derby.jdbc.EmbeddedDriver;url=jdbc:derby:memory:call;create=true")) {
            c.createStatement().execute("CREATE PROCEDURE P() LANGUAGE JAVA PARAMETER STYLE JAVA READS SQL DATA"
                    + " DYNAMIC RESULT SETS 1 EXTERNAL NAME '" + Proc.class.getName() + ".run'");
            c.prepareCall("{call P()}").executeQuery().close();
            assertEquals(1, Proc.runs);
        }
    }

    @Test
    void aHeldBlobIsReadAsBlob() throws Exception {
        try (java.sql.Connection c = new org.apache.derby.jdbc.EmbeddedDriver().connect("jdbc:derby:memory:blob;create=true",
                new java.util.Properties())) {
            ResultSet rs = new ResultSet(c.createStatement().executeQuery("VALUES CAST(X'0102' AS BLOB)"));
            assertTrue(rs.next());
            assertArrayEquals(new byte[] {1, 2}, rs.getBlob(1).getBytes(1, 2));
        }
    }
}
