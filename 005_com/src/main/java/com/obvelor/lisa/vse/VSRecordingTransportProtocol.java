package com.obvelor.lisa.vse;

import java.io.Serializable;

/**
 * A transport protocol the VSE can record with, named by its id and version.
 */
public class VSRecordingTransportProtocol implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String id;
    private final String version;

    public VSRecordingTransportProtocol(String id, String version) {
        this.id = id;
        this.version = version;
    }

    public String getId() {
        return id;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return id + " " + version;
    }
}
