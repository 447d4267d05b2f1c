package com.obvelor.lisa.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRuns;

/**
 * Watching a file for a line of text.
 */
class FileWatcherAssertionTest {

    @Test
    void aPatternAnchoredToALineMatchesThatLine(@TempDir File dir) throws Exception {
        File log = new File(dir, "app.log");
        Files.writeString(log.toPath(), "starting\nready\n");
        TestExec ts = TestRuns.exec(new TestCase("watch"), null, null);

        assertTrue(FileWatcherAssertion.evaluateFile(ts, log.getPath(), "^ready$", "0", "1", "1",
                new StringBuffer(), new ArrayList<>(), false));
    }

    @Test
    void textWrittenInTwoPartsBetweenChecksIsFound(@TempDir File dir) throws Exception {
        File log = new File(dir, "app.log");
        Files.writeString(log.toPath(), "rea");
        List<String> values = new ArrayList<>();
        Thread writer = new Thread(() -> {
            try {
                for (int i = 0; i < 500; i++) {
                    synchronized (values) {
                        if (!values.isEmpty() && "rea".equals(values.get(0)))
                            break;
                    }
                    Thread.sleep(20);
                }
                Files.writeString(log.toPath(), "dy", StandardOpenOption.APPEND);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        writer.start();
        TestExec ts = TestRuns.exec(new TestCase("watch"), null, null);

        assertTrue(FileWatcherAssertion.evaluateFile(ts, log.getPath(), "ready", "0", "3", "1",
                new StringBuffer(), values, false));
        writer.join();
    }
}
