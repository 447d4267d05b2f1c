/*
 * Holds one bundle response in memory: an ID fixed at construction, optional metadata, a binary
 * flag, a charset name and a body, plus creation and modification instants. Every setter refreshes
 * the modification instant through mod(), so getLastModificationDate tracks the latest change
 * while getCreationDate stays put. Equality and hashing use only the ID, so two instances with the
 * same ID but different bodies are equal.
 */
package com.ca.sv.bundle;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A simple bundle response implementation.
 */
public class BundleResponseImpl implements BundleResponse, Serializable {
    private static final long serialVersionUID = -5882656300317050554L;

    private Instant creation;
    private Instant modification;
    private final String id;
    private Map<String, String> metaData;
    private boolean binary;
    private String charset;
    private byte[] body;

    public BundleResponseImpl() {
        // Defaults to ID "0", an empty ordered map, a non-binary body of zero bytes in the
        // platform default charset, and creation now; the null modification falls back to that
        // creation instant.
        this("0", new LinkedHashMap<>(), false, Charset.defaultCharset().name(), new byte[0], Instant.now(), null);
    }

    /**
     * Leaves metadata, charset and body null and both instants at Instant.MIN, so such a response
     * never wins when a transaction looks for the latest modification date.
     */
    BundleResponseImpl(String id) {
        this.id = id;
        metaData = null;
        binary = false;
        charset = null;
        body = null;
        creation = Instant.MIN;
        modification = Instant.MIN;
    }

    BundleResponseImpl(String id, BundleResponse response) {
        this(id, response.getMetaData(), response.getBinary(), response.getCharset(), response.getBody(),
            response.getCreationDate(), response.getLastModificationDate());
    }

    public BundleResponseImpl(String id, Map<String, String> metaData, boolean binary, String charset, byte[] body,
                              Instant creation, Instant modification) {
        // Null instants become Instant.MIN, and a missing modification instant equals the creation
        // instant, so the date getters never return null for objects built here.
        this.creation = creation != null ? creation : Instant.MIN;
        this.modification = modification != null ? modification : this.creation;
        this.id = id;
        if (metaData != null) {
            // Metadata is copied into a new ordered map, so later changes to the caller's map do
            // not show here; a null map leaves the field null.
            this.metaData = new LinkedHashMap<>(metaData);
        }
        this.binary = binary;
        this.charset = charset;
        this.body = body;
    }

    @Override
    public String getId() {
        return id;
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
    public Map<String, String> getMetaData() {
        // Callers get an empty map when none was set, and a read-only view otherwise, so metadata
        // changes only through setMetaData.
        if (metaData == null) {
            return Collections.emptyMap();
        }
        return Collections.unmodifiableMap(metaData);
    }

    @Override
    public void setMetaData(Map<String, String> metaData) {
        // A null argument throws NullPointerException from the copy, before the modification
        // instant changes.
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
        return body;
    }

    @Override
    public void setBody(byte[] body) {
        this.body = body;
        mod();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final BundleResponseImpl that = (BundleResponseImpl)o;

        return id.equals(that.id);

    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    private void mod() {
        modification = Instant.now();
    }
}
