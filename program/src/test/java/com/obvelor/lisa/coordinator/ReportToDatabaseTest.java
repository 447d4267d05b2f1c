package com.obvelor.lisa.coordinator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ca.l2w.BareTestRegistryImpl;
import com.obvelor.lisa.net.NetConstants;
import com.obvelor.lisa.report.db.InternalDatabase;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.utils.db.ConnectionPoolManager;

/**
 * A test run staged with the default staging document collects the test-event and run-info metrics, and
 * its report generator writes the run into the Derby database the registry starts, where it reads back.
 */
class ReportToDatabaseTest {

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    @Test
    void theRunAndItsMetricsAreWrittenToTheInternalDatabase(@TempDir File dir) throws Exception {
        int port = freePort();
        String home = Files.createTempDirectory("reports").toString();
        String url = "jdbc:derby://localhost:" + port + "/" + home + "/reports";
        System.setProperty("derby.system.home", home);
        String[][] props = { { "lisadb.internal.port", String.valueOf(port) }, { "lisadb.internal.start.delay", "2000" },
            { "lisadb.reporting.poolName", "rpt" }, { "lisadb.pool.rpt.url", url + ";create=true" },
            { "lisadb.pool.rpt.user", "app" }, { "lisadb.pool.rpt.password", "app" },
            { "lisadb.pool.rpt.driverClass", "org.apache.derby.jdbc.ClientDriver" } };
        for (String[] p : props)
            Environment.lisaProps.setProperty(p[0], p[1]);
        ConnectionPoolManager.refreshInstance();
        String app = Environment.getAppName();
        int appId = Environment.getAppId();
        new Environment("Registry", 3);
        InternalDatabase.start(InternalDatabase.Mode.LOCAL);
        new Environment(app, appId);

        System.setProperty("lisa.net.bindToAddress", "127.0.0.1");
        System.setProperty("devtest.acl.auth.disabled", "true");
        if (!NetConstants.isPrimaryNameSet())
            NetConstants.setOurPrimaryName(new ServiceName("127.0.0.1", freePort(), "test"));
        TestRunner.initialize();
        Project project = ProjectManager.createNewProject("P", dir.getPath());
        Path tests = new File(ProjectManager.getTestsPath(project)).toPath();
        Files.copy(new File(getClass().getResource("report-run.tst").toURI()).toPath(), tests.resolve("report-run.tst"));
        Environment.setTestRegistry(new BareTestRegistryImpl(), false);
        try {
            assertEquals(0, TestRunner.execute(TestRunner.ExecutionMode.Embedded, new TestRunner(TestRunner
                    .generateConfiguration(new String[] { "-t", tests.resolve("report-run.tst").toString(), "-a" }))));
        } finally {
            Environment.disconnectTestRegistry();
            System.clearProperty("devtest.acl.auth.disabled");
        }
        try (Connection c = DriverManager.getConnection(url, "app", "app")) {
            assertEquals(1, count(c, "select count(*) from HST_TEST_RUN where RUN_NAME like '%report-run%'"));
            assertEquals(2, count(c, "select count(*) from HST_STEP_RUN where STEP_NAME in ('log', 'end')"));
            assertTrue(count(c, "select count(*) from HST_METRIC_INFO") > 0);
            assertTrue(count(c, "select count(*) from HST_METRIC_VALUE") > 0);
        }
    }

    private static int count(Connection c, String sql) throws Exception {
        try (ResultSet rs = c.createStatement().executeQuery(sql)) {
            rs.next();
            return rs.getInt(1);
        }
    }
}
