/*
 * Acts as a lightweight handle to one transaction held by a Bundle: it stores only the bundle and
 * a transaction ID, and each BundleTransaction method forwards to the bundle method of the same
 * name with that ID as the first argument. Results, errors and dates therefore come from the
 * bundle's state at call time, not from a snapshot.
 */
package com.ca.sv.bundle;

import java.io.IOException;
import java.io.Serializable;
import java.time.Instant;
import java.util.List;

/**
 * A bundle transaction that delegates all operations to its bundle, by transaction ID.
 */
public class BundleTransactionClient implements BundleTransaction, Serializable {
    private static final long serialVersionUID = 6227679593909436489L;

    /**
     * Transient, so a deserialized client has a null bundle and every delegating method fails
     * until setBundle is called.
     */
    private transient Bundle bundle;
    private final String id;

    BundleTransactionClient(Bundle bundle, String id) {
        this.bundle = bundle;
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Instant getCreationDate() {
        return bundle.getTransactionCreationDate(id);
    }

    @Override
    public Instant getLastModificationDate() {
        return bundle.getTransactionLastModificationDate(id);
    }

    @Override
    public BundleRequest getRequest() {
        return bundle.getRequest(id);
    }

    @Override
    public BundleRequest setRequest(BundleRequest request) {
        return bundle.setRequest(id, request);
    }

    @Override
    public List<BundleResponse> getResponses(boolean full) {
        return bundle.getResponses(id, full);
    }

    @Override
    public List<BundleResponse> reorderResponses(List<BundleResponse> responses, boolean full) throws IOException {
        return bundle.reorderResponses(id, responses, full);
    }

    @Override
    public BundleResponse addResponse(BundleResponse response) {
        return bundle.addResponse(id, response);
    }

    @Override
    public BundleResponse getResponse(String responseId) {
        return bundle.getResponse(id, responseId);
    }

    @Override
    public BundleResponse updateResponse(BundleResponse response) {
        return bundle.updateResponse(id, response);
    }

    @Override
    public BundleResponse deleteResponse(String responseId) {
        return bundle.deleteResponse(id, responseId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Any BundleTransaction with the same ID counts as equal, including a
        // BundleTransactionImpl, consistent with the ID-only hashCode below.
        if (o == null || !(o instanceof BundleTransaction)) return false;

        final BundleTransaction that = (BundleTransaction)o;

        return id.equals(that.getId());
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    /**
     * Reattaches the handle to a bundle, for example after deserialization.
     */
    void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }
}
