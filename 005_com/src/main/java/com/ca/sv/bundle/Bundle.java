package com.ca.sv.bundle;

import java.io.IOException;
import java.time.Instant;
import java.util.Collection;
import java.util.List;

/**
 * Tracks what data will be in a test bundle and allows to create, get, and delete test transactions and a linked processor bundle.
 */
public interface Bundle {

    /**
     * Gets the id of this bundle.
     *
     * @return The id
     */
    String getId();

    /**
     * Gets the UI display name of this bundle.
     *
     * @return The display name
     */
    String getDisplayName();

    /**
     * Sets the UI display name of this bundle.
     *
     * @param name The display name
     */
    void setDisplayName(String name);

    /**
     * Gets the list of transactions associated with this bundle
     *
     * @return The list of transactions
     */
    List<BundleTransaction> getTransactions();

    /**
     * Reorders the specified transactions and returns the new list with updated sequence numbers.
     *
     * @param transactions The transactions to reorder.
     * @return The reordered transactions.
     * @exception java.io.IOException if anything goes wrong trying to reorder the transactions.
     */
    List<BundleTransaction> reorderTransactions(List<BundleTransaction> transactions) throws java.io.IOException;

    /**
     * Adds a given transaction to this bundle.
     *
     * @param transaction The transaction to add
     * @return The transaction that was added
     */
    BundleTransaction addTransaction(BundleTransaction transaction);

    /**
     * Adds a collection of transactions to this bundle as one operation.
     *
     * @param transactions The transactions to add
     * @return The transactions that were added
     */
    List<BundleTransaction> addTransactions(Collection<BundleTransaction> transactions);

    /**
     * Gets the transaction with the given id
     *
     * @param transactionId The id of the transaction
     * @return The transaction
     */
    BundleTransaction getTransaction(String transactionId);

    /**
     * Updates the transaction with the same id as the given transaction
     *
     * @param transaction The transaction
     * @return The updated transaction
     */
    BundleTransaction updateTransaction(BundleTransaction transaction);

    /**
     * Deletes the transaction from this bundle
     *
     * @param transactionId The id of the transaction to delete
     * @return The deleted transaction
     */
    BundleTransaction deleteTransaction(String transactionId);

    /**
     * Gets the creation date of a transaction, by ID.
     *
     * @param transactionId the ID of the transaction
     * @return the transaction creation date
     */
    Instant getTransactionCreationDate(String transactionId);

    /**
     * Gets the last modification date of a transaction, by ID.
     *
     * @param transactionId the ID of the transaction
     * @return the transaction last modification date
     */
    Instant getTransactionLastModificationDate(String transactionId);

    /**
     * Gets the request data of the indicated transaction in the bundle.
     *
     * @param transactionId The transaction id.
     * @return The request.
     */
    BundleRequest getRequest(String transactionId);

    /**
     * Sets the request data of the indicated transaction in the bundle.
     *
     * @param transactionId The transaction id.
     * @param request The new request data.
     * @return The request returned by the bundle manager.
     */
    BundleRequest setRequest(String transactionId, BundleRequest request);

    /**
     * Gets the reference responses of the indicated transaction in the bundle.
     *
     * @param transactionId The transaction id.
     * @param full Whether to retrieve the body of the responses.
     * @return The responses.
     */
    List<BundleResponse> getResponses(String transactionId, boolean full);

    /**
     * Reorders the specified reference responses and returns the new list with updated sequence numbers.
     *
     * @param transactionId The transaction id.
     * @param responses The responses to reorder.
     * @param full Whether to retrieve the body of the responses.
     * @return The reordered responses.
     * @exception IOException if anything goes wrong trying to reorder the responses.
     */
    List<BundleResponse> reorderResponses(String transactionId, List<BundleResponse> responses, boolean full) throws IOException;

    /**
     * Adds a reference response to the bundle.
     *
     * @param transactionId The transaction id.
     * @param response The response to add.
     * @return The added response.
     */
    BundleResponse addResponse(String transactionId, BundleResponse response);

    /**
     * Gets an indicated reference response.
     *
     * @param transactionId The transaction id.
     * @param responseId The response name.
     * @return The response.
     */
    BundleResponse getResponse(String transactionId, String responseId);

    /**
     * Updates an indicated reference response.
     *
     * @param transactionId The transaction id.
     * @param response The response with the new data.
     * @return The updated response.
     */
    BundleResponse updateResponse(String transactionId, BundleResponse response);

    /**
     * Deletes an indicated reference response.
     *
     * @param transactionId The transaction id.
     * @param responseId The response name.
     * @return The deleted response
     */
    BundleResponse deleteResponse(String transactionId, String responseId);

    /**
     * Set all available protocols on a current working transactions of this bundle.
     *
     * @param protocols Full set of protocols to replace existing set
     */
    List<BundleTransportProtocol> setCurrentTransactionProtocols(List<BundleTransportProtocol> protocols);

    /**
     * Get all available protocols on a current working transactions of this bundle
     *
     * @return A list of each protocol in the current session and their statuses.
     */
    List<BundleTransportProtocol> getCurrentTransactionProtocols();

    /**
     * Return the UUID reference to the processor bundle associated with this bundle.
     *
     * @return the UUID reference to the processor bundle associated with this bundle.
     */
    String getLinkedBundle();

    /**
     * Set the UUID reference to the processor bundle associated with this bundle.
     */
    void setLinkedBundle(final String processorBundleUuid);
}
