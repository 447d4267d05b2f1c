/*
 * Keeps one transaction in memory as a request and an ordered list of responses, each identified
 * by ID. Mutating methods change the list in place and call mod() to stamp this transaction, while
 * getLastModificationDate also looks into the request and every response and returns the latest
 * instant found. Responses are located by a linear scan comparing IDs, and lookups, updates and
 * deletes of an unknown ID throw IllegalArgumentException. Equality uses only the ID.
 */
package com.ca.sv.bundle;

import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A simple bundle transaction implementation. This class is not thread safe.
 */
public class BundleTransactionImpl implements BundleTransaction, Serializable {
    private static final long serialVersionUID = 2955576456343239281L;

    private Instant creation;
    private Instant modification;
    private final String id;
    private BundleRequest request;
    /**
     * Owned list that is never replaced, only cleared and refilled, so views returned by
     * getResponses stay attached to it.
     */
    private final List<BundleResponse> responses;

    public BundleTransactionImpl() {
        // ID "0", a fresh default request, no responses, created now, with the modification
        // instant taken from the creation instant.
        this("0", null, null, Instant.now(), null);
    }

    public BundleTransactionImpl(String id, BundleRequest request, List<BundleResponse> responses, Instant creation,
            Instant modification) {
        this.id = id;
        this.creation = creation != null ? creation : Instant.MIN;
        this.modification = modification != null ? modification : this.creation;
        // The request is never null from here on, which getLastModificationDate relies on when it
        // reads the request's date.
        if (request == null) {
            this.request = new BundleRequestImpl();
        } else {
            this.request = request;
        }
        this.responses = new ArrayList<>();
        if (responses == null) {
            return;
        }
        // Copies the elements into this object's own list, so later changes to the caller's list
        // do not affect the transaction.
        for (BundleResponse response : responses) {
            this.responses.add(response);
        }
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
        // Starts from this transaction's own stamp and keeps the later of it and each child date;
        // e.g. own 10:00, request 10:05, responses 10:02 and 10:07 give 10:07.
        Instant lastMod = modification;
        Instant rMod = request.getLastModificationDate();
        if (lastMod.isBefore(rMod)) {
            lastMod = rMod;
        }
        for (BundleResponse r : responses) {
            rMod = r.getLastModificationDate();
            if (lastMod.isBefore(rMod)) {
                lastMod = rMod;
            }
        }
        return lastMod;
     }

    @Override
    public BundleRequest getRequest() {
        return request;
    }

    @Override
    public BundleRequest setRequest(BundleRequest request) {
        if (request == null) {
            throw new NullPointerException("request cannot be null");
        }
        mod();
        this.request = request;
        return request;
    }

    @Override
    public List<BundleResponse> getResponses(boolean full) {
        // The full flag is ignored here; the result is a read-only live view, so it reflects later
        // adds, deletes and reorders.
        return Collections.unmodifiableList(responses);
    }

    @Override
    public List<BundleResponse> reorderResponses(List<BundleResponse> responses, boolean full) {
        if (responses == null) {
            throw new NullPointerException("responses cannot be null");
        } else if ((this.responses.size() != responses.size()) || !this.responses.containsAll(responses)) {
            throw new IllegalArgumentException("Reordered response list must contain all responses from the " +
                "original list");
        }
        // Clearing and refilling the existing list keeps the final field and any outstanding views
        // valid.
        this.responses.clear();
        for (BundleResponse response : responses) {
            this.responses.add(response);
        }
        mod();
        return getResponses(full);
    }

    @Override
    public BundleResponse addResponse(BundleResponse response) {
        if (response == null) {
            throw new NullPointerException("response cannot be null");
        }
        responses.add(response);
        mod();
        return response;
    }

    @Override
    public BundleResponse getResponse(String responseId) {
        for (BundleResponse response : responses) {
            if (response.getId().equals(responseId)) {
                return response;
            }
        }
        throw new IllegalArgumentException(String.format("responseId %s does not exist", responseId));
    }

    /**
     * Like add and delete, replacing a response refreshes this transaction's own stamp;
     * getLastModificationDate also reflects the new response's date.
     */
    @Override
    public BundleResponse updateResponse(BundleResponse response) {
        if (response == null) {
            throw new NullPointerException("response cannot be null");
        }
        String responseId = response.getId();
        // Index loop so the match is replaced in place, keeping its position; only the first
        // response with that ID is replaced.
        for (int i = 0; i < responses.size(); i++) {
            if (responses.get(i).getId().equals(responseId)) {
                responses.set(i, response);
                mod();
                return response;
            }
        }
        throw new IllegalArgumentException(String.format("responseId %s does not exist", responseId));
    }

    @Override
    public BundleResponse deleteResponse(String responseId) {
        // Iterator removal drops the first matching response during the scan without a
        // ConcurrentModificationException.
        for (Iterator<BundleResponse> it = responses.iterator(); it.hasNext(); ) {
            BundleResponse response = it.next();
            if (response.getId().equals(responseId)) {
                it.remove();
                mod();
                return response;
            }
        }
        throw new IllegalArgumentException(String.format("responseId %s does not exist", responseId));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof BundleTransaction)) return false;

        final BundleTransaction that = (BundleTransaction)o;

        return id.equals(that.getId());
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    private void mod() {
        modification = Instant.now();
    }
}
