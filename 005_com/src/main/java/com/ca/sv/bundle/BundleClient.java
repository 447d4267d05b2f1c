/*
 * Client-side Bundle that holds only a bundle id, a cached display name and a cached linked-bundle
 * value, and forwards every other operation to a BundleManager together with that id. The manager
 * field is transient, so a deserialized instance has a null manager and must get one through
 * setBundleManager before any call that uses it; BundleManagerClient.setBundleManager does this.
 * The name and link are read once in the constructor and afterwards change only through this
 * object's setters, so their getters can lag behind changes made elsewhere. Equality and hashing
 * depend only on the id.
 */
package com.ca.sv.bundle;

import java.io.IOException;
import java.io.Serializable;
import java.time.Instant;
import java.util.Collection;
import java.util.List;

public class BundleClient implements Bundle, Serializable {

    private static final long serialVersionUID = -6150615855787170286L;

    /**
     * Not serialized; restored after deserialization through setBundleManager, and null until
     * then.
     */
    private transient BundleManager bundleManager;
    private final String id;
    /**
     * Caches of the manager's display name and linked-bundle value, filled by the constructor and
     * refreshed only by the two setters below.
     */
    private String name;
    private String linked;

    /**
     * Makes two manager calls up front to fill the caches, so a null manager throws
     * NullPointerException here and a manager failure surfaces from construction.
     */
    BundleClient(BundleManager bundleManager, String id) {
        this.bundleManager = bundleManager;
        this.id = id;
        name = bundleManager.getBundleDisplayName(id);
        linked = bundleManager.getLinkedBundle(id);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    @Override
    public void setDisplayName(String name) {
        // The manager is updated before the cache, so if that call throws, the cached name keeps
        // its old value.
        bundleManager.setBundleDisplayName(id, name);
        this.name = name;
    }

    @Override
    public String getLinkedBundle() {
        return linked;
    }

    @Override
    public void setLinkedBundle(final String currentBundleId) {
        // Same order as setDisplayName: the cached link changes only after the manager call
        // returns normally.
        bundleManager.setLinkedBundle(id, currentBundleId);
        linked = currentBundleId;
    }

    @Override
    public List<BundleTransaction> getTransactions() {
        // Unlike the name and link, transaction data is never cached; each call goes to the
        // manager with this bundle's id.
        return bundleManager.getTransactions(id);
    }

    @Override
    public List<BundleTransaction> reorderTransactions(List<BundleTransaction> transactions) throws IOException {
        return bundleManager.reorderTransactions(id, transactions);
    }

    @Override
    public BundleTransaction addTransaction(BundleTransaction transaction) {
        return bundleManager.addTransaction(id, transaction);
    }

    @Override
    public List<BundleTransaction> addTransactions(Collection<BundleTransaction> transactions) {
        return bundleManager.addTransactions(id, transactions);
    }

    @Override
    public BundleTransaction getTransaction(String transactionId) {
        return bundleManager.getTransaction(id, transactionId);
    }

    @Override
    public BundleTransaction updateTransaction(BundleTransaction transaction) {
        return bundleManager.updateTransaction(id, transaction);
    }

    @Override
    public BundleTransaction deleteTransaction(String transactionId) {
        return bundleManager.deleteTransaction(id, transactionId);
    }

    @Override
    public Instant getTransactionCreationDate(String transactionId) {
        return bundleManager.getTransactionCreationDate(id, transactionId);
    }

    @Override
    public Instant getTransactionLastModificationDate(String transactionId) {
        return bundleManager.getTransactionLastModificationDate(id, transactionId);
    }

    @Override
    public BundleRequest getRequest(String transactionId) {
        return bundleManager.getRequest(id, transactionId);
    }

    @Override
    public BundleRequest setRequest(String transactionId, BundleRequest request) {
        return bundleManager.setRequest(id, transactionId, request);
    }

    @Override
    public List<BundleResponse> getResponses(String transactionId, boolean full) {
        return bundleManager.getResponses(id, transactionId, full);
    }

    @Override
    public List<BundleResponse> reorderResponses(String transactionId, List<BundleResponse> responses, boolean full) throws IOException {
        return bundleManager.reorderResponses(id, transactionId, responses, full);
    }

    @Override
    public BundleResponse addResponse(String transactionId, BundleResponse response) {
        return bundleManager.addResponse(id, transactionId, response);
    }

    @Override
    public BundleResponse getResponse(String transactionId, String responseId) {
        return bundleManager.getResponse(id, transactionId, responseId);
    }

    @Override
    public BundleResponse updateResponse(String transactionId, BundleResponse response) {
        return bundleManager.updateResponse(id, transactionId, response);
    }

    @Override
    public BundleResponse deleteResponse(String transactionId, String responseId) {
        return bundleManager.deleteResponse(id, transactionId, responseId);
    }

    @Override
    public List<BundleTransportProtocol> setCurrentTransactionProtocols(final List<BundleTransportProtocol> protocols) {
        return bundleManager.setCurrentTransactionProtocols(id, protocols);
    }

    @Override
    public List<BundleTransportProtocol> getCurrentTransactionProtocols() {
        return bundleManager.getCurrentTransactionProtocols(id);
    }

    /**
     * The getClass comparison means a subclass instance never equals a plain BundleClient, even
     * when the ids match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Intentionally ignore the manager.
        return id.equals(((BundleClient) o).id);
    }

    @Override
    public int hashCode() {
        // Intentionally ignore the manager.
        return id.hashCode();
    }

    /**
     * Package-private hook used to restore the transient manager; it replaces whatever manager was
     * set before.
     */
    void setBundleManager(BundleManager bundleManager) {
        this.bundleManager = bundleManager;
    }
}
