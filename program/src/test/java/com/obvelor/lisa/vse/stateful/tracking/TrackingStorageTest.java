package com.obvelor.lisa.vse.stateful.tracking;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvelor.lisa.vse.stateful.model.TrackedResponse;
import com.obvelor.lisa.vse.stateful.model.TrackedSession;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Session ids must not be issued again when the stored id file is cut short.
 */
public class TrackingStorageTest {

    @Test
    public void truncatedIdFileDoesNotReuseStoredSessionIds(@TempDir File dir) throws Exception {
        TrackedSession stored = new TrackedSession("first", "image");
        new TrackingStorage(dir).store(stored, new TrackedResponse());
        Files.write(new File(dir, ".sessionid").toPath(), new byte[3]);

        TrackedSession next = new TrackedSession("second", "image");
        new TrackingStorage(dir).store(next, new TrackedResponse());

        assertTrue(next.getId() > stored.getId(), "new id " + next.getId() + " reuses stored id " + stored.getId());
    }
}
