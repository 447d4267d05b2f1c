package com.obvelor.lisa.coordinator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestRuns;
import com.sun.net.httpserver.HttpServer;

/**
 * TestRunner stages a test case of a project on a local coordinator and runs it to its end, as it does
 * once a registry is there (the in-process registry stands where the licensed one would be).
 * So it runs a REST step's response-code assertion and a step that writes properties to a file.
 */
class TestRunnerTest {

    private final List<String> steps = new CopyOnWriteArrayList<>();

    /** Copies the files from beside near into a new project in dir and runs the first as TestRunner -t file -a does; returns its exit code. */
    private int run(File dir, Class<?> near, String... files) throws Exception {
        return TestRuns.inRunnerProject(dir, project -> {
            Path tests = new File(ProjectManager.getTestsPath(project)).toPath();
            for (String f : files)
                Files.copy(new File(near.getResource(f).toURI()).toPath(), tests.resolve(f));
            TestRunnerConfiguration config = TestRunner.generateConfiguration(
                    new String[] { "-t", tests.resolve(files[0]).toString(), "-a" });
            config.setCustomListener(e -> {
                if (e.getEventId() == TestEvent.EVENT_NODEEXEC)
                    steps.add(e.getShortDesc());
            });
            config.setCustomListenerEventFilter(TestEvent.noFilter);
            return TestRunner.execute(TestRunner.ExecutionMode.Embedded, new TestRunner(config));
        });
    }

    @Test
    void runsATestCaseOfAProjectToItsEnd(@TempDir File dir) throws Exception {
        assertEquals(0, run(dir, TestEvent.class, "run-sample.tst", "run-sample.properties"));
        assertTrue(steps.containsAll(List.of("read", "log")), steps.toString());
    }

    @Test
    void aRestStepAnswered200PassesTheResponseCodeAssertionAnd404FailsIt(@TempDir File dir) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", x -> {
            x.sendResponseHeaders(x.getRequestURI().getPath().equals("/ok") ? 200 : 404, -1);
            x.close();
        });
        server.start();
        System.setProperty("rest.port", String.valueOf(server.getAddress().getPort()));
        try {
            assertEquals(1, run(dir, getClass(), "rest-code.tst"));
        } finally {
            server.stop(0);
            System.clearProperty("rest.port");
        }
        assertEquals(List.of("ok", "missing", "fail"), steps);
    }

    @Test
    void aWritePropertiesStepWritesTwoPropertiesToAFile(@TempDir File dir) throws Exception {
        File written = new File(dir, "written.csv");
        System.setProperty("written.file", written.getPath());
        try {
            assertEquals(0, run(dir, getClass(), "write-props.tst"));
        } finally {
            System.clearProperty("written.file");
        }
        assertEquals("name,count\ndemo,2\n", Files.readString(written.toPath()));
    }
}
