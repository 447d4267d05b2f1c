package com.obvelor.lisa.remote.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvelor.lisa.remote.instrument.Rules;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogTest {

    /** Lines logged by several threads while the file rolls over often all reach the live file or an archive. */
    @Test
    void linesWrittenDuringRolloverAreKept(@TempDir Path dir) throws Exception {
        System.setProperty("lisa.system.out", "false");
        Rules.agent_log.set(dir.toString());
        Rules.agent_log_name.set("race.log");
        Log.setMaxSize(400);
        Log.setMaxArchives(0);
        final Log log = Log.getLogger();
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            threads[t] = new Thread(() -> {
                for (int i = 0; i < 300; i++) log.info("line-mark " + i);
            });
            threads[t].start();
        }
        for (Thread thread : threads) thread.join();

        long count = 0;
        for (File file : dir.toFile().listFiles()) {
            count += Files.readAllLines(file.toPath()).stream().filter(l -> l.contains("line-mark ")).count();
        }
        assertEquals(threads.length * 300, count);
    }
}
