/*
 * Holds the eight values RecordingSessionConfigBuilder resolved, each assigned once in the
 * constructor and returned unchanged by its getter. Only getRRDirUri computes anything, turning
 * the stored RR directory path into a URI string on every call.
 */
package com.obvelor.lisa.vse.byop.utils.servicegen;

import com.obvelor.lisa.coordinator.VirtualServiceEnvironment;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;

import java.net.URI;
import java.nio.file.Path;

/**
 * Immutable configuration produced by {@link RecordingSessionConfigBuilder},
 * which is chained to make it more readable rather than using setters for
 * each configuration value.
 *
 */

class RecordingSessionConfigImpl implements RecordingSessionConfig {

    private final Path rrDir;
    private final String name;
    private final String group;
    private final boolean binary;
    private final TransportProtocol protocol;
    private final URI resourceURI;
    private final ModelArchive mar;
    private final VirtualServiceEnvironment vse;

    /**
     * No argument is checked, so null group, protocol, VSE, resource URI or model archive are
     * stored and returned as null.
     */
    public RecordingSessionConfigImpl(String name, String group, Path rrDir,
            boolean binary, TransportProtocol tph, VirtualServiceEnvironment vse,
            URI resourceURI, ModelArchive mar) {
        this.name = name;
        this.group = group;
        this.rrDir = rrDir;
        this.binary = binary;
        this.protocol = tph;
        this.vse = vse;
        this.resourceURI = resourceURI;
        this.mar = mar;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getGroup() {
        return group;
    }

    @Override
    public Path getRRDir() {
        return rrDir;
    }

    @Override
    public String getRRDirUri() {
        // Recomputed on each call from rrDir's own file system, so a path inside a zip file system
        // yields that file system's URI form rather than a plain file URI.
        return rrDir.toUri().toString();
    }

    @Override
    public boolean binaryTransactions() {
        return binary;
    }

    @Override
    public TransportProtocol getProtocol() {
        return protocol;
    }

    @Override
    public VirtualServiceEnvironment getVse() {
        return vse;
    }

    @Override
    public URI getResourceURI() {
        return resourceURI;
    }

    @Override
    public ModelArchive getGeneratedMAR() {
        return mar;
    }

}
