package com.obvelor.lisa.mobile.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.obvelor.lisa.test.Environment;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * A process whose pid cannot be read (Java 17 gives 0) must leave no pid file, else
 * killOpenPids runs "kill -9 0" and kills the whole process group.
 */
class ProcessTrackerTest {

    @Test
    void unknownPidIsNotTracked() throws Exception {
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-version").start();
        process.waitFor();
        ProcessTracker.track(process);
        long pid = ProcessTracker.getPid(process);
        boolean tracked = new File(Environment.getTempDir(), "mobile/process/process_" + pid).exists();
        ProcessTracker.destroy(process);
        assertFalse(pid <= 0 && tracked, "pid file for unknown pid " + pid);
    }
}
