package com.obvelor.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A war extracted as the embedded web server does it. */
class JarBreakerTest {

    @TempDir
    File base;

    @Test
    void directoryEntryAfterAFileInItIsExtracted() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(bytes)) {
            out.putNextEntry(new JarEntry("WEB-INF/web.xml"));
            out.write("<web-app/>".getBytes("UTF-8"));
            out.putNextEntry(new JarEntry("WEB-INF/"));
            out.putNextEntry(new JarEntry("index.html"));
            out.write("<html/>".getBytes("UTF-8"));
        }

        try (JarInputStream in = new JarInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            JarBreaker.extractEntries(in, base.getPath());
        }

        assertTrue(new File(base, "WEB-INF/web.xml").isFile());
        assertTrue(new File(base, "index.html").isFile());
    }
}
