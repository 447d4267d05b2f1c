/*
 * Acts as a link in a transport protocol's transaction delegate chain, passing each published
 * transaction to the content detection manager. The request goes in first, then every response in
 * the order the transaction returns them. Each one becomes a separate task for consideration.
 */
package com.obvelor.lisa.vse.stateful.detection;

import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.protocol.TransactionDelegate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ContentDetectionTransactionDelegate extends TransactionDelegate {

    private static final Logger log = LoggerFactory.getLogger(ContentDetectionTransactionDelegate.class);

    private final ContentDetectionManager manager;

    public ContentDetectionTransactionDelegate(ContentDetectionManager manager) {
        this.manager = manager;
    }

    @Override
    protected boolean doPublish(Transaction transaction) {
        lookForMatchingCandidates(transaction);
        // The return value is always true, whatever detection later finds.
        return true;
    }

    private void lookForMatchingCandidates(Transaction transaction) {
        handleRequest(transaction);
        handleResponses(transaction);
    }

    private void handleRequest(Transaction transaction) {
        manager.addRequestForConsideration(transaction.getRequest());
    }

    private void handleResponses(Transaction transaction) {
        for (Response response : transaction.getResponses()) {
            manager.addResponseForConsideration(response);
        }
    }

}
