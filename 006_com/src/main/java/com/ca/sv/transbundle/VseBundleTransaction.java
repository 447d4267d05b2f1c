/*
 * Adapts a VSE Transaction to the BundleTransaction interface by wrapping its request and
 * responses in VseBundleRequest and VseBundleResponse on each read, and converting back through
 * their toRequest and toResponse on each write. The update methods change the wrapped
 * transaction's response list in place and then move the modification time forward. Responses are
 * looked up by parsing the string id as a long and comparing it with each Response id. The static
 * toTransaction goes the other way and builds a new Transaction from any BundleTransaction.
 */
package com.ca.sv.transbundle;

import com.ca.sv.bundle.BundleRequest;
import com.ca.sv.bundle.BundleResponse;
import com.ca.sv.bundle.BundleTransaction;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.Transaction;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public final class VseBundleTransaction implements BundleTransaction {

    private Transaction transaction;

    /**
     * The creation time is taken when this wrapper is built, not from the wrapped transaction.
     */
    private final Instant creation = Instant.now();

    /**
     * Starts out equal to the creation time; each change of the request or responses updates it.
     */
    private Instant modification = creation;

    public VseBundleTransaction(Transaction transaction) {
        this.transaction = transaction;
    }

    @Override
    public String getId() {
        return String.valueOf(transaction.getId());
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
    public BundleRequest getRequest() {
        // A new wrapper is made on every call, so callers never hold the Response objects
        // directly.
        return new VseBundleRequest(transaction.getRequest());
    }

    public BundleRequest setRequest(BundleRequest bundleRequest) {
        // A temporary transaction with no responses carries the converted request; only its
        // request is handed to the existing transaction, which itself stays the same object.
        Transaction newTransaction = Transaction.promote(VseBundleRequest.toRequest(bundleRequest), new Response[0]);
        transaction.replaceRequestFrom(newTransaction);
        modification = Instant.now();
        return bundleRequest;
    }

    @Override
    public List<BundleResponse> getResponses(boolean full) {
        return transaction.getResponses().stream()
                .map(VseBundleResponse::new)
                .collect(Collectors.toList());
    }

    public List<BundleResponse> reorderResponses(List<BundleResponse> responses, boolean full) {
        if (responses == null) throw new NullPointerException("responses cannot be null");

        // The full list is re-read here so the check below compares against the current responses.
        List<BundleResponse> existingResponses = getResponses(true);

        // The list is accepted only if its size matches and each list contains every element of
        // the other, so the caller may only permute the existing responses.
        if (existingResponses.size() != responses.size() || !existingResponses.containsAll(responses)
                || !responses.containsAll(existingResponses))
            throw new IllegalArgumentException("Reordered response list must contain all responses from the original list");

        // Clearing the list and refilling it keeps the same list object held by the transaction
        // while adopting the caller's order.
        transaction.getResponses().clear();
        List<Response> reorderedResponses = responses.stream()
                .map(VseBundleResponse::toResponse)
                .collect(Collectors.toList());

        transaction.getResponses().addAll(reorderedResponses);
        modification = Instant.now();

        return responses;
    }

    public BundleResponse addResponse(BundleResponse response) {
        transaction.addResponse(VseBundleResponse.toResponse(response));
        modification = Instant.now();
        return response;
    }

    public BundleResponse getResponse(String responseId) {
        Optional<Response> foundResponse = findExistingResponse(responseId);

        if (foundResponse.isPresent()) {
            return new VseBundleResponse(foundResponse.get());
        } else {
            throw new IllegalArgumentException(String.format("responseId %s does not exist", responseId));
        }
    }

    public BundleResponse updateResponse(BundleResponse bundleResponse) {
        if (bundleResponse == null) throw new NullPointerException("response cannot be null");

        List<Response> existingResponses = transaction.getResponses();

        Optional<Response> foundResponse = findExistingResponse(bundleResponse.getId());

        if (foundResponse.isPresent()) {
            // The replacement goes into the found response's index, so the position in the list is
            // kept.
            existingResponses.set(existingResponses.indexOf(foundResponse.get()), VseBundleResponse.toResponse(bundleResponse));
            modification = Instant.now();
        } else {
            throw new IllegalArgumentException(String.format("responseId %s does not exist", bundleResponse.getId()));
        }

        return bundleResponse;
    }

    public BundleResponse deleteResponse(String responseId) {
        List<Response> existingResponses = transaction.getResponses();

        Optional<Response> foundResponse = findExistingResponse(responseId);

        if (foundResponse.isPresent()) {
            existingResponses.remove(foundResponse.get());
            modification = Instant.now();
            // The removed response is returned wrapped, so the caller can still read what was
            // deleted.
            return new VseBundleResponse(foundResponse.get());
        } else {
            throw new IllegalArgumentException(String.format("responseId %s does not exist", responseId));
        }
    }

    public Transaction getVseTransaction() {
        return transaction;
    }

    private Optional<Response> findExistingResponse(String responseId) {
        // The id is parsed inside the predicate, so it is only parsed when there is at least one
        // response; with an empty list, a non-numeric id does not throw a NumberFormatException
        // and ends in the IllegalArgumentException instead.
        Predicate<Response> responseIdMatches = p -> Long.valueOf(responseId).longValue() == p.getId();;

        // If several responses share the id, findAny may return any one of them.
        return transaction.getResponses().stream().filter(responseIdMatches).findAny();
    }

    /**
     * Convert from a BundleTransaction to a VSE Transaction
     * @return the VSE Transaction
     */
    public static Transaction toTransaction(BundleTransaction bundleTransaction) {
        // The result stays null when the input is null or has no request; a missing response list
        // becomes no responses.
        Transaction transaction = null;
        if (bundleTransaction != null) {
            Request request = null;
            List<Response> responses = new ArrayList<>();
            BundleRequest bundleRequest = bundleTransaction.getRequest();
            if (bundleRequest != null) {
                request = VseBundleRequest.toRequest(bundleRequest);
            }
            List<BundleResponse> bundleResponses = bundleTransaction.getResponses(true);
            if (bundleResponses != null) {
                responses = new ArrayList<>();
                for (BundleResponse bundleResponse : bundleResponses) {
                    Response response = VseBundleResponse.toResponse(bundleResponse);
                    responses.add(response);
                }
            }
            if (request != null) {
                Response[] arrayResponse = null;
                if (responses != null) {
                    arrayResponse = responses.toArray(new Response[responses.size()]);
                }
                // The responses go in the same order that getResponses(true) returned them.
                transaction = Transaction.promote(request, arrayResponse);
            }
        }
        return transaction;
    }
}
