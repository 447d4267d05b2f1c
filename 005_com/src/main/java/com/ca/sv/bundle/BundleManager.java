package com.ca.sv.bundle;

import java.io.IOException;
import java.time.Instant;
import java.util.Collection;
import java.util.List;

/**
 * Implementation of functionality offered by {@link Bundle}s. This is perhaps confusingly-named because the interface
 * defines every piece of functionality that a {@code Bundle} needs from a {@code BundleManager}.
 */
public interface BundleManager {

    /**
     * Gets a list of all of the bundles.
     *
     * @return The bundles.
     * @exception IOException if anything goes wrong trying to read the list.
     */
    List<Bundle> getBundles() throws IOException;

    /**
     * Creates a new bundle.
     *
     * @return The bundle.
     * @exception IOException if anything goes wrong trying to create the bundle.
     */
    Bundle createBundle() throws IOException;

    /**
     * Gets an existing bundle.
     *
     * @param bundleId The ID of the bundle.
     * @return The bundle.
     */
    Bundle getBundle(String bundleId);

    /**
     * Deletes an existing bundle.
     *
     * @param bundleId The ID of the bundle.
     * @exception IOException if anything goes wrong trying to delete the bundle.
     */
    void deleteBundle(String bundleId) throws IOException;

    /**
     * Sets the UI display name of an existing bundle.
     *
     * @param bundleId The ID of the bundle.
     * @param bundleDisplayName The display name.
     */
    void setBundleDisplayName(String bundleId, String bundleDisplayName);

    /**
     * Gets the UI display name of an existing bundle.
     *
     * @param bundleId The ID of the bundle.
     */
    String getBundleDisplayName(String bundleId);

    /**
     * Gets a list of all of the transactions in the indicated bundle.
     *
     * @param bundleId The ID of the indicated bundle.
     * @return The transactions.
     */
    List<BundleTransaction> getTransactions(String bundleId);

    /**
     * Reorders the given transactions of the indicated bundle.
     *
     * @param bundleId The ID of the indicated bundle.
     * @param transactions The transactions to reorder.
     * @return The reordered transactions.
     * @exception java.io.IOException if anything goes wrong trying to reorder the indicated transactions
     */
    List<BundleTransaction> reorderTransactions(String bundleId, List<BundleTransaction> transactions) throws java.io.IOException;

    /**
     * Creates a new transaction in the indicated bundle.
     *
     * @param bundleId The ID of the indicated bundle.
     * @param transaction The transaction to create.
     * @return The newly created transaction.
     */
    BundleTransaction addTransaction(String bundleId, BundleTransaction transaction);

    /**
     * Adds a collection of transactions to the bundle as one operation.
     *
     * @param bundleId The ID of the indicated bundle.
     * @param transactions the transactions to add
     * @return The newly created transactions.
     */
    List<BundleTransaction> addTransactions(String bundleId, Collection<BundleTransaction> transactions);

    /**
     * Gets the indicated transaction of an existing bundle.
     *
     * @param bundleId The ID of the indicated bundle.
     * @param transactionId The name of the transaction.
     * @return The transaction.
     */
    BundleTransaction getTransaction(String bundleId, String transactionId);

    /**
     * Updates the indicated transaction of an existing bundle.
     *
     * @param bundleId The ID of the indicated bundle.
     * @param transaction The transaction with the new data.
     * @return The updated transaction.
     */
    BundleTransaction updateTransaction(String bundleId, BundleTransaction transaction);

    /**
     * Deletes the indicated transaction of an existing bundle.
     *
     * @param bundleId The ID of the indicated bundle.
     * @param transactionId The name of the transaction.
     * @return The deleted transaction
     */
    BundleTransaction deleteTransaction(String bundleId, String transactionId);

    /**
     * Gets the creation date of a transaction, by ID.
     *
     * @param bundleId the ID of the bundle
     * @param transactionId the ID of the transaction
     * @return the transaction creation date
     */
    Instant getTransactionCreationDate(String bundleId, String transactionId);

    /**
     * Gets the last modification date of a transaction, by ID.
     *
     * @param bundleId the ID of the bundle
     * @param transactionId the ID of the transaction
     * @return the transaction last modification date
     */
    Instant getTransactionLastModificationDate(String bundleId, String transactionId);

    /**
     * Gets the request data of the indicated transaction in a bundle.
     *
     * @param bundleId The bundle ID.
     * @param transactionId The transaction id.
     * @return The request.
     */
    BundleRequest getRequest(String bundleId, String transactionId);

    /**
     * Sets the request data of the indicated transaction in a bundle.
     *
     * @param bundleId The bundle ID.
     * @param transactionId The transaction id.
     * @param request The new request data.
     * @return The resulting request.
     */
    BundleRequest setRequest(String bundleId, String transactionId, BundleRequest request);

    /**
     * Gets the reference responses of the indicated transaction in a bundle.
     *
     * @param bundleId The bundle ID.
     * @param transactionId The transaction id.
     * @param full Whether to retrieve the response body.
     * @return The responses.
     */
    List<BundleResponse> getResponses(String bundleId, String transactionId, boolean full);

    /**
     * Reorders all the reference responses of the indicated transaction and returns the new list with the updated
     * sequence numbers.
     *
     * @param bundleId The bundle ID.
     * @param transactionId The transaction id.
     * @param responses The responses to reorder.
     * @param full Whether to retrieve the response data of the responses.
     * @return The reordered responses.
     * @exception java.io.IOException if anything goes wrong trying to reorder the indicated responses
     */
    List<BundleResponse> reorderResponses(String bundleId, String transactionId, List<BundleResponse> responses, boolean full) throws java.io.IOException;

    /**
     * Adds a reference response to a transaction in a bundle.
     *
     * @param bundleId The bundle ID.
     * @param transactionId The transaction id.
     * @param response The response to add.
     * @return The added response.
     */
    BundleResponse addResponse(String bundleId, String transactionId, BundleResponse response);

    /**
     * Gets an indicated reference response in a bundle.
     *
     * @param bundleId The bundle ID.
     * @param transactionId The transaction id.
     * @param responseId The response name.
     * @return The response.
     */
    BundleResponse getResponse(String bundleId, String transactionId, String responseId);

    /**
     * Updates an indicated reference response in a bundle.
     *
     * @param bundleId The bundle ID.
     * @param transactionId The transaction id.
     * @param response The response with the new data.
     * @return The updated response.
     */
    BundleResponse updateResponse(String bundleId, String transactionId, BundleResponse response);

    /**
     * Deletes an indicated reference response from a bundle.
     *
     * @param bundleId The bundle ID.
     * @param transactionId The transaction id.
     * @param responseId The response name.
     * @return The deleted response
     */
    BundleResponse deleteResponse(String bundleId, String transactionId, String responseId);

    /**
     * Set all available protocols on a bundle's current working transactions of this bundle.
     *
     * @param bundleId associated bundle id
     * @param protocols Full set of protocols to replace existing set
     */
    List<BundleTransportProtocol> setCurrentTransactionProtocols(String bundleId, List<BundleTransportProtocol> protocols);

    /**
     * Get all available protocols on a bundle's current working transactions
     *
     * @param bundleId the associated bundle id
     * @return A list of each protocol in the current session and their statuses.
     */
    List<BundleTransportProtocol> getCurrentTransactionProtocols(String bundleId);

    /**
     * Return the UUID reference to the processor bundle associated with this bundle.
     *
     * @param bundleId The bundle to query
     * @return the UUID reference to the processor bundle associated with this bundle.
     */
    String getLinkedBundle(final String bundleId);

    /**
     * Set the UUID reference to the processor bundle associated with this bundle.
     *
     * @param bundleId The bundle to set a linked bundle
     * @param processorBundleUuid The linked processor bundle
     */
    void setLinkedBundle(final String bundleId, final String processorBundleUuid);
}
