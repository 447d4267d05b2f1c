package com.obvelor.lisa.coordinator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ca.l2w.BareTestRegistryImpl;
import com.obvelor.lisa.net.NetConstants;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestEvent;

/**
 * Issue 6: TestRunner stages a test case of a project on a local coordinator and runs it to its end, as it does
 * once a registry is there (the in-process registry stands where the licensed one would be).
 */
class TestRunnerTest {

    @Test
    void runsATestCaseOfAProjectToItsEnd(@TempDir File dir) throws Exception {
        System.setProperty("lisa.net.bindToAddress", "127.0.0.1");
        System.setProperty("devtest.acl.auth.disabled", "true");
        if (!NetConstants.isPrimaryNameSet()) {
            try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                NetConstants.setOurPrimaryName(new ServiceName("127.0.0.1", s.getLocalPort(), "test"));
            }
        }
        TestRunner.initialize();
        Project project = ProjectManager.createNewProject("P", dir.getPath());
        Path tests = new File(ProjectManager.getTestsPath(project)).toPath();
        for (String f : new String[] { "run-sample.tst", "run-sample.properties" })
            Files.copy(new File(TestEvent.class.getResource(f).toURI()).toPath(), tests.resolve(f));
        Environment.setTestRegistry(new BareTestRegistryImpl(), false);
        try {
            TestRunnerConfiguration config = TestRunner.generateConfiguration(
                    new String[] { "-t", tests.resolve("run-sample.tst").toString(), "-a" });
            List<String> steps = new CopyOnWriteArrayList<>();
            config.setCustomListener(e -> {
                if (e.getEventId() == TestEvent.EVENT_NODEEXEC)
                    steps.add(e.getShortDesc());
            });
            config.setCustomListenerEventFilter(TestEvent.noFilter);

            assertEquals(0, TestRunner.execute(TestRunner.ExecutionMode.Embedded, new TestRunner(config)));
            assertTrue(steps.containsAll(List.of("read", "log")), steps.toString());
        } finally {
            Environment.disconnectTestRegistry();
            System.clearProperty("devtest.acl.auth.disabled");
        }
    }
}
