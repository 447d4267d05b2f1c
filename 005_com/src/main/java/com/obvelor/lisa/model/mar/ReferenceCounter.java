package com.obvelor.lisa.model.mar;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Counts the users of an extracted archive directory in a file beside it, so the last one to leave
 * removes the directory.
 */
class ReferenceCounter {

    private final File countFile;

    ReferenceCounter(File directory) {
        countFile = new File(directory.getParentFile(), directory.getName() + ".refcount");
    }

    void increment() {
        synchronized (ReferenceCounter.class) {
            try {
                write(read() + 1);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /** @return true when no user is left */
    boolean decrement() throws IOException {
        synchronized (ReferenceCounter.class) {
            int count = read() - 1;
            if (count <= 0) {
                Files.deleteIfExists(countFile.toPath());
                return true;
            }
            write(count);
            return false;
        }
    }

    private int read() throws IOException {
        if (!countFile.isFile()) {
            return 0;
        }
        try {
            return Integer.parseInt(new String(Files.readAllBytes(countFile.toPath()), StandardCharsets.US_ASCII).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void write(int count) throws IOException {
        Files.write(countFile.toPath(), String.valueOf(count).getBytes(StandardCharsets.US_ASCII));
    }
}
