package com.ca.sv.bundle;

import java.io.IOException;
import java.time.Instant;
import java.util.List;

/**
 * A transaction of a bundle, consisting of a request and an ordered list of responses.
 */
public interface BundleTransaction {
    /**
     * Get the transaction ID.
     *
     * @return  the transaction ID.
     */
    public String getId();

    /**
     * Get the creation date of this transaction.
     *
     * @return  the instant at which this bundle transaction was created.
     */
    public Instant getCreationDate();

    /**
     * Get the last modification date of this transaction, including the modification of its request and responses.
     *
     * @return  the instant at which any component of this bundle transaction was last modified (or created).
     */
    public Instant getLastModificationDate();

    /**
     * Get the transaction request.
     *
     * @return  the bundle request.
     */
    public BundleRequest getRequest();

    /**
     * Set the request for this transaction.
     *
     * @param request  the request to set.
     * @return  the request that was just set.
     */
    public BundleRequest setRequest(BundleRequest request);

    /**
     * Get a read-only view of the responses of this transaction.
     *
     * @param full  passed on to the implementation.
     * @return  a read-only list of responses for this transaction.
     */
    public List<BundleResponse> getResponses(boolean full);

    /**
     * Reorder the responses for this transaction.
     *
     * @param responses  the responses in their new order. All of the current responses must be present in the list.
     * @param full  passed on to the implementation.
     * @return  the read-only list of reordered responses.
     * @throws IOException if the implementation fails to store the new order.
     */
    public List<BundleResponse> reorderResponses(List<BundleResponse> responses, boolean full) throws IOException;

    /**
     * Add the specified response to this transaction.
     *
     * @param response  the response to add.
     * @return  the response just added.
     */
    public BundleResponse addResponse(BundleResponse response);

    /**
     * Get the specified response.
     *
     * @param responseId  the ID of the response to get.
     * @return  the requested response.
     */
    public BundleResponse getResponse(String responseId);

    /**
     * Update the specified response, replacing the response with the same ID.
     *
     * @param response  the response to update.
     * @return  the response just updated.
     */
    public BundleResponse updateResponse(BundleResponse response);

    /**
     * Delete the response with the specified ID.
     *
     * @param responseId  the ID of the response to delete.
     * @return  the response that was deleted.
     */
    public BundleResponse deleteResponse(String responseId);
}
