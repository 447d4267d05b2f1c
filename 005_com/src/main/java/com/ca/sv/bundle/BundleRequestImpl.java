/*
 * Mutable, serializable BundleRequest holding an operation, three string maps, a binary flag, a
 * charset and a body, plus creation and modification instants. Every setter stamps the current
 * time as the modification instant through mod, while the creation instant is fixed at
 * construction. Maps are copied into LinkedHashMaps on the way in, which keeps the caller's
 * iteration order, and are handed out as read-only views; the body array is stored and returned as
 * is.
 */
package com.ca.sv.bundle;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Implementation of {@code BundleRequest}.
 */
public class BundleRequestImpl implements BundleRequest, Serializable {

    private static final long serialVersionUID = 2463532586465054543L;

    private Instant creation;
    private Instant modification;
    private String operation;
    private Map<String, String> arguments;
    private Map<String, String> attributes;
    private Map<String, String> metaData;
    private boolean binary;
    private String charset;
    private byte[] body;

    /**
     * Constructs a blank BundleRequestImpl.
     */
    public BundleRequestImpl() {
        // The blank request is created now; passing a null modification makes the main constructor
        // set modification equal to creation.
        this("",
                new LinkedHashMap<>(), new LinkedHashMap<>(), new LinkedHashMap<>(),
                false, Charset.defaultCharset().name(), new byte[0], Instant.now(), null);
    }

    /**
     * Constructs a copy of another BundleRequest.
     *
     * @param request The request to copy.
     */
    BundleRequestImpl(BundleRequest request) {
        // Copies through the main constructor, so the maps become fresh LinkedHashMaps, but the
        // body array is shared with the source request.
        this(
                request.getOperation(), request.getArguments(), request.getAttributes(), request.getMetaData(),
                request.getBinary(), request.getCharset(), request.getBody(),
                request.getCreationDate(), request.getLastModificationDate());
    }

    /**
     * Constructs a BundleRequestImpl.
     */
    public BundleRequestImpl(
            String operation, Map<String, String> arguments, Map<String, String> attributes, Map<String, String> metaData,
            boolean binary, String charset, byte[] body, Instant creation, Instant modification) {
        // A missing creation becomes Instant.MIN and a missing modification falls back to the
        // creation instant, so (null, null) gives Instant.MIN for both.
        this.creation = creation != null ? creation : Instant.MIN;
        this.modification = modification != null ? modification : this.creation;
        this.operation = operation;

        // A null map leaves its field null, and Collections.unmodifiableMap then throws
        // NullPointerException in the matching getter.
        if (arguments != null) {
            this.arguments = new LinkedHashMap<>(arguments);
        }
        if (attributes != null) {
            this.attributes = new LinkedHashMap<>(attributes);
        }
        if (metaData != null) {
            this.metaData = new LinkedHashMap<>(metaData);
        }
        this.binary = binary;
        this.charset = charset;
        this.body = body;
    }

    @Override
    public Instant getCreationDate() {
        return creation;
    }

    @Override
    public Instant getLastModificationDate() {
        return modification;
    }

    @Override
    public String getOperation() {
        return operation;
    }

    @Override
    public void setOperation(String operation) {
        this.operation = operation;
        mod();
    }

    @Override
    public Map<String, String> getArguments() {
        return Collections.unmodifiableMap(arguments);
    }

    @Override
    public void setArguments(Map<String, String> arguments) {
        // The LinkedHashMap constructor throws NullPointerException on null before mod runs, so a
        // failed call keeps the old map and modification time.
        this.arguments = new LinkedHashMap<>(arguments);
        mod();
    }

    @Override
    public Map<String, String> getAttributes() {
        return Collections.unmodifiableMap(attributes);
    }

    @Override
    public void setAttributes(Map<String, String> attributes) {
        this.attributes = new LinkedHashMap<>(attributes);
        mod();
    }

    @Override
    public Map<String, String> getMetaData() {
        return Collections.unmodifiableMap(metaData);
    }

    @Override
    public void setMetaData(Map<String, String> metaData) {
        this.metaData = new LinkedHashMap<>(metaData);
        mod();
    }

    @Override
    public boolean getBinary() {
        return binary;
    }

    @Override
    public void setBinary(boolean binary) {
        this.binary = binary;
        mod();
    }

    @Override
    public String getCharset() {
        return charset;
    }

    @Override
    public void setCharset(String charset) {
        this.charset = charset;
        mod();
    }

    @Override
    public byte[] getBody() {
        // Returns the stored array itself; changes made to it skip mod and leave the modification
        // time unchanged.
        return body;
    }

    @Override
    public void setBody(byte[] body) {
        this.body = body;
        mod();
    }

    /**
     * Only the modification instant changes; the creation instant stays as it was built.
     */
    private void mod() {
        modification = Instant.now();
    }
}
