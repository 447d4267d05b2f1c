package com.obvelor.lisa.remote.application;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * GetClasses reflects the classpath as it is now, not classes seen by earlier calls.
 */
class J2EEApplicationTest {

    @Test
    void getClassesDropsClassesNoLongerOnTheClasspath(@TempDir Path dir) throws Exception {
        Path pkg = Files.createDirectories(dir.resolve("a"));
        Files.write(pkg.resolve("B.class"), new byte[0]);
        Path old = Files.write(pkg.resolve("Old.class"), new byte[0]);
        J2EEApplication app = new J2EEApplication();
        app.getClasspath().add(dir.toUri().toURL());
        assertEquals(2, app.getClasses().size());

        Files.delete(old);
        assertEquals(Collections.singleton("a.B"), app.getClasses());
    }
}
