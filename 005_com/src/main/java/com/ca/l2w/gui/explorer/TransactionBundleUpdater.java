/*
 * Writes edited text back into transactions of a wrapped bundle and builds new transactions from
 * plain text. updateBundle encodes edited request and response text with each message's charset
 * and stores it through the bundle. addTransaction copies a historical transaction into the
 * bundle. createBundleTransaction only builds a transaction and leaves adding it to the caller.
 * Every message built here is non-binary and UTF-8, and each new transaction and response gets a
 * fresh GUID.
 */
package com.ca.l2w.gui.explorer;

import com.ca.l2w.BundleUtils;
import com.ca.l2w.LocalBundleServiceWrapper;
import com.ca.l2w.gui.TransactionShelf;
import com.ca.sv.bundle.BundleRequest;
import com.ca.sv.bundle.BundleRequestImpl;
import com.ca.sv.bundle.BundleResponse;
import com.ca.sv.bundle.BundleResponseImpl;
import com.ca.sv.bundle.BundleTransaction;
import com.ca.sv.bundle.BundleTransactionImpl;
import com.obvelor.util.GUID;

import java.io.UnsupportedEncodingException;
import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * handle transaction/bundle update
 */
public class TransactionBundleUpdater {
    /**
     * Charset name used for every message built here, and for edits to messages that have no
     * charset.
     */
    public static final String UTF_8 = "UTF-8";
    private LocalBundleServiceWrapper.LocalBundleWrapper bundle;

    public TransactionBundleUpdater(LocalBundleServiceWrapper.LocalBundleWrapper bundle) {
        this.bundle = bundle;
    }

    protected BundleRequest updateRequest(String transactionId, BundleRequest newRequest) {
        // Returns whatever the bundle hands back for the stored request; updateBundle puts that
        // object back into the transaction.
        return bundle.getBundle().setRequest(transactionId, newRequest);
    }

    protected void updateResponse(String transactionId, BundleResponse newResponse) {
        bundle.getBundle().updateResponse(transactionId, newResponse);
    }

    public void addTransaction(TransactionShelf.HistoricalTransaction historicalTransaction) throws UnsupportedEncodingException {
        BundleRequest request = createBundleRequest(historicalTransaction);
        List<BundleResponse> responses = createBundleResponses(historicalTransaction);
        // Created and last-modified times both come from the historical transaction's creation
        // time, not the current time.
        BundleTransaction bundleTransaction =
                new BundleTransactionImpl(GUID.newGUID(), request, responses, historicalTransaction.getCreated(), historicalTransaction.getCreated());
        bundle.getBundle().addTransaction(bundleTransaction);
    }

    /**
     * A null text leaves its side unchanged, and binary messages are left as they are. Text is
     * encoded with the message's own charset, or UTF-8 when none is set, and an unknown charset
     * name throws UnsupportedEncodingException.
     */
    public BundleTransaction updateBundle(BundleTransaction transaction, String requestContent, String responseContent) throws UnsupportedEncodingException {
        if (requestContent != null && !transaction.getRequest().getBinary()) {
            BundleRequest bundleRequest = transaction.getRequest();
            bundleRequest.setBody(requestContent.getBytes(transaction.getRequest().getCharset() == null ? UTF_8 : transaction.getRequest().getCharset()));
            String operationName = BundleUtils.getOperationFromRequest(requestContent);
            // The operation is replaced only when a non-blank name can be read from the new
            // request text, so the earlier operation is kept otherwise.
            if (operationName != null && !operationName.trim().isEmpty()) {
                bundleRequest.setOperation(operationName);
            }
            bundleRequest = updateRequest(transaction.getId(), bundleRequest);
            transaction.setRequest(bundleRequest); // get updated request back into the transaction
        }
        if (responseContent != null) {
            // Only the first response is rewritten, and a missing or empty list leaves the
            // responses untouched.
            List<BundleResponse> responses = transaction.getResponses(true);
            if (responses != null && !responses.isEmpty()) {
                BundleResponse response = responses.get(0);
                if (!response.getBinary()) {
                    response.setBody(responseContent.getBytes(response.getCharset() == null ? UTF_8 : response.getCharset()));
                    // The response object is changed in place and then written to the bundle;
                    // unlike the request, nothing is put back into the transaction.
                    updateResponse(transaction.getId(), response);
                }
            }
        }

        return transaction;
    }

    public BundleTransaction createBundleTransaction(String method, String relativePath, String requestContent, String responseContent)
            throws UnsupportedEncodingException {
        // A null request becomes an empty body, whereas a null response leaves the transaction
        // with a null response list.
        if (requestContent == null) {
            requestContent = "";
        }
        // The first argument joins method and path with one space, for example "GET" and "/orders"
        // give "GET /orders"; the three maps start empty.
        BundleRequest bundleRequest = new BundleRequestImpl(method + " " + relativePath, new LinkedHashMap<>(), new LinkedHashMap<>(),
                new LinkedHashMap<>(), false, UTF_8, requestContent.getBytes(UTF_8), Instant.now(), Instant.now());
        List<BundleResponse> bundleResponses = null;
        if (responseContent != null) {
            bundleResponses = Collections.singletonList(new BundleResponseImpl(GUID.newGUID(), new LinkedHashMap<>(), false, UTF_8,
                    responseContent.getBytes(UTF_8), Instant.now(), Instant.now()));
        }

        // Each Instant.now() is a separate call, so the timestamps may differ slightly.
        return new BundleTransactionImpl(GUID.newGUID(), bundleRequest, bundleResponses, Instant.now(), Instant.now());
    }

    private List<BundleResponse> createBundleResponses(TransactionShelf.HistoricalTransaction historicalTransaction) throws UnsupportedEncodingException {
        // Exactly one response, holding the full response text as UTF-8 bytes with empty maps.
        return Collections.singletonList(new BundleResponseImpl(GUID.newGUID(),
                new LinkedHashMap<>(), false, UTF_8,
                historicalTransaction.getResponseFull().getBytes(UTF_8),
                historicalTransaction.getCreated(), historicalTransaction.getCreated()));
    }

    private BundleRequestImpl createBundleRequest(TransactionShelf.HistoricalTransaction historicalTransaction)
            throws UnsupportedEncodingException {

        // The long operation and the full request text become the request, with creation time used
        // for both timestamps.
        return new BundleRequestImpl(historicalTransaction.getLongOperation(),
                new LinkedHashMap<>(), new LinkedHashMap<>(), new LinkedHashMap<>(), false, UTF_8,
                historicalTransaction.getRequestFull().getBytes(UTF_8),
                historicalTransaction.getCreated(), historicalTransaction.getCreated());
    }
}
