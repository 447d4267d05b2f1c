package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.model.mar.ModelArchive;

import java.io.File;

/**
 * One deployed monitor of the Continuous Validation Service: its archive file in the monitors
 * directory, the monitor information read from that archive and whether it is paused. The catalog
 * keeps one line per monitor ({@link #asStorageString()}): the archive file name and the state,
 * separated by "|".
 */
final class CVSMonitor {

    /** Whether the monitor runs on its schedule. */
    enum State {
        ACTIVE,
        PAUSED
    }

    private static final char SEPARATOR = '|';

    private final File archiveFile;
    private CVSMonitorInfo monitorInfo;
    private State state = State.ACTIVE;
    private volatile boolean destroyed;

    /**
     * A monitor for a new archive file; it starts active.
     */
    CVSMonitor(File archiveFile) {
        this.archiveFile = archiveFile;
        this.monitorInfo = new CVSMonitorInfo(new ModelArchive(archiveFile).getMARInfo());
    }

    /**
     * A monitor from one catalog line. When the archive file is gone the monitor has no info and
     * {@link #getName()} returns null.
     */
    CVSMonitor(File parentDir, String storageString) {
        int sep = storageString.lastIndexOf(SEPARATOR);
        String fileName = sep < 0 ? storageString : storageString.substring(0, sep);
        if (sep >= 0) {
            this.state = State.valueOf(storageString.substring(sep + 1).trim());
        }
        this.archiveFile = new File(parentDir, fileName.trim());
        if (archiveFile.isFile()) {
            this.monitorInfo = new CVSMonitorInfo(new ModelArchive(archiveFile).getMARInfo());
            this.monitorInfo.setActive(state == State.ACTIVE);
        }
    }

    String asStorageString() {
        return archiveFile.getName() + SEPARATOR + state.name();
    }

    File getArchiveFile() {
        return archiveFile;
    }

    CVSMonitorInfo getMonitorInfo() {
        return monitorInfo;
    }

    /** @return the monitor name, or null when the archive could not be read */
    String getName() {
        return monitorInfo == null ? null : monitorInfo.getName();
    }

    /** @return the archive, read again from its file, so each run gets its own copy */
    ModelArchive getModelArchive() {
        return new ModelArchive(archiveFile);
    }

    State getState() {
        return state;
    }

    void setState(State state) {
        this.state = state;
        if (monitorInfo != null) {
            monitorInfo.setActive(state == State.ACTIVE);
        }
    }

    /** Marks the monitor as removed; it is not scheduled again. */
    void destroy() {
        destroyed = true;
    }

    boolean isDestroyed() {
        return destroyed;
    }

    @Override
    public String toString() {
        return String.valueOf(monitorInfo) + " (" + archiveFile + ")";
    }
}
