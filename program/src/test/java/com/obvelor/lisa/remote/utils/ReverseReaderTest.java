package com.obvelor.lisa.remote.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReverseReaderTest {

    /** A file whose first byte is a line break is read back to its start, newest line first. */
    @Test
    void fileStartingWithLineBreakIsReadBack(@TempDir Path dir) throws Exception {
        File file = dir.resolve("log.txt").toFile();
        Files.write(file.toPath(), "\nab\ncd".getBytes(StandardCharsets.US_ASCII));
        ReverseReader reader = new ReverseReader(file.getPath());
        try {
            assertEquals("cd", reader.readLine());
            assertEquals("ab", reader.readLine());
            assertNull(reader.readLine());
        } finally {
            reader.close();
        }
    }
}
