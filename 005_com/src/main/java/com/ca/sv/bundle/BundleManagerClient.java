/*
 * BundleManager that passes each call, with its arguments unchanged, to a VSBundleCreator
 * connection and turns any RemoteException into an unchecked RuntimeException that keeps the
 * remote exception as its cause. Instances are shared: a static map holds one manager per
 * connection, created on first request by getBundleManager under a class-level lock. The static
 * setBundleManager and setBundle methods attach such a shared manager to bundles and transactions
 * that arrive without one, and must run before those objects are used. Bundles, transactions and
 * responses returned by the connection are passed back as received.
 */
package com.ca.sv.bundle;

import com.ca.sv.remote.VSBundleCreator;

import java.io.IOException;
import java.rmi.RemoteException;
import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * BundleManager implementation that forwards every call to a remote {@code VSBundleCreator}.
 */
public class BundleManagerClient implements BundleManager {

    // One manager per remote connection.
    private static Map<VSBundleCreator, BundleManager> bundleManagers = new HashMap<>();

    /**
     * Named like its type; every override calls through this field, so one manager talks to
     * exactly one connection.
     */
    private final VSBundleCreator VSBundleCreator;

    /**
     * Private so that instances come only from getBundleManager, which keeps one per connection.
     */
    private BundleManagerClient(VSBundleCreator VSBundleCreator) {
        this.VSBundleCreator = VSBundleCreator;
    }

    /**
     * Sets the bundle manager on an existing bundle, given an out-of-band connection to the server. We have to do this
     * before any other call to the bundle.
     *
     * @param VSBundleCreator The out-of-band connection to the server.
     * @param bundle The bundle to fix up.
     */
    public static void setBundleManager(VSBundleCreator VSBundleCreator, Bundle bundle) {
        ((BundleClient) bundle).setBundleManager(getBundleManager(VSBundleCreator));
    }

    /**
     * Sets the bundle manager on an existing transaction, given an out-of-band connection to the server and the bundle
     * ID. We have to do this before any other call to the transaction.
     *
     * @param VSBundleCreator The out-of-band connection to the server.
     * @param bundleId The bundle ID.
     * @param transaction The transaction to fix up.
     */
    public static void setBundle(VSBundleCreator VSBundleCreator, String bundleId, BundleTransaction transaction) {
        // Builds a fresh BundleClient rather than reusing one, so this makes two calls to the
        // connection (display name and linked bundle) before the transaction is touched; the cast
        // below throws ClassCastException for any other BundleTransaction implementation.
        Bundle bundle = new BundleClient(getBundleManager(VSBundleCreator), bundleId);
        ((BundleTransactionClient) transaction).setBundle(bundle);
    }

    /**
     * Synchronized on the class because the map is a plain HashMap; computeIfAbsent then creates
     * at most one manager per connection, with keys compared by the connection's equals and
     * hashCode. Both static setters go through here, so a bundle and its transactions end up with
     * the same manager.
     */
    static synchronized BundleManager getBundleManager(VSBundleCreator VSBundleCreator) {
        return bundleManagers.computeIfAbsent(VSBundleCreator, BundleManagerClient::new);
    }

    /**
     * Declared without the interface's IOException; remote failures reach the caller as a
     * RuntimeException instead.
     */
    @Override
    public List<Bundle> getBundles() {
        try {
            return VSBundleCreator.getBundles();
        } catch (RemoteException e) {
            // The original RemoteException is kept as the cause, so callers can recover it with
            // getCause; every method below follows this same pattern.
            throw new RuntimeException(e);
        }
    }

    @Override
    public Bundle createBundle() {
        try {
            // The Bundle returned by the connection is handed back directly; it is not attached to
            // this manager here.
            return VSBundleCreator.createBundle();
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Bundle getBundle(String bundleId) {
        try {
            return VSBundleCreator.getBundle(bundleId);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setBundleDisplayName(String bundleId, String name) {
        try {
            // Only the remote side is updated; a BundleClient keeps its own cached name, which its
            // setDisplayName changes after this call returns.
            VSBundleCreator.setBundleDisplayName(bundleId, name);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getBundleDisplayName(String bundleId) {
        try {
            return VSBundleCreator.getBundleDisplayName(bundleId);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getLinkedBundle(final String bundleId) {
        try {
            return VSBundleCreator.getLinkedBundle(bundleId);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setLinkedBundle(final String bundleId, final String currentBundleId) {
        try {
            // As with the display name, any cached link in a BundleClient is updated by that
            // client, not here.
            VSBundleCreator.setLinkedBundle(bundleId, currentBundleId);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void deleteBundle(String bundleId) {
        try {
            // Nothing local is cleared: the manager map and any BundleClient already holding this
            // id are left as they are.
            VSBundleCreator.deleteBundle(bundleId);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<BundleTransaction> getTransactions(String bundleId) {
        try {
            return VSBundleCreator.getTransactions(bundleId);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Keeps the IOException from the interface in its signature, while a RemoteException is still
     * rethrown unchecked.
     */
    @Override
    public List<BundleTransaction> reorderTransactions(String bundleId, List<BundleTransaction> transactions) throws IOException {
        try {
            return VSBundleCreator.reorderTransactions(bundleId, transactions);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public BundleTransaction addTransaction(String bundleId, BundleTransaction transaction) {
        try {
            return VSBundleCreator.addTransaction(bundleId, transaction);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<BundleTransaction> addTransactions(String bundleId, Collection<BundleTransaction> transactions) {
        try {
            // The whole collection goes out in a single call to the connection, matching the
            // one-operation contract of addTransactions.
            return VSBundleCreator.addTransactions(bundleId, transactions);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public BundleTransaction getTransaction(String bundleId, String transactionId) {
        try {
            return VSBundleCreator.getTransaction(bundleId, transactionId);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public BundleTransaction updateTransaction(String bundleId, BundleTransaction transaction) {
        try {
            return VSBundleCreator.updateTransaction(bundleId, transaction);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public BundleTransaction deleteTransaction(String bundleId, String transactionId) {
        try {
            return VSBundleCreator.deleteTransaction(bundleId, transactionId);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Instant getTransactionCreationDate(String bundleId, String transactionId) {
        try {
            return VSBundleCreator.getTransactionCreationDate(bundleId, transactionId);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Instant getTransactionLastModificationDate(String bundleId, String transactionId) {
        try {
            return VSBundleCreator.getTransactionLastModificationDate(bundleId, transactionId);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public BundleRequest getRequest(String bundleId, String transactionId) {
        try {
            return VSBundleCreator.getRequest(bundleId, transactionId);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public BundleRequest setRequest(String bundleId, String transactionId, BundleRequest request) {
        try {
            return VSBundleCreator.setRequest(bundleId, transactionId, request);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<BundleResponse> getResponses(String bundleId, String transactionId, boolean full) {
        try {
            return VSBundleCreator.getResponses(bundleId, transactionId, full);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<BundleResponse> reorderResponses(String bundleId, String transactionId, List<BundleResponse> responses, boolean full) throws IOException {
        try {
            // The full flag is forwarded with the list, so the returned responses follow the same
            // body rule as getResponses.
            return VSBundleCreator.reorderResponses(bundleId, transactionId, responses, full);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public BundleResponse addResponse(String bundleId, String transactionId, BundleResponse response) {
        try {
            return VSBundleCreator.addResponse(bundleId, transactionId, response);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public BundleResponse getResponse(String bundleId, String transactionId, String responseId) {
        try {
            return VSBundleCreator.getResponse(bundleId, transactionId, responseId);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public BundleResponse updateResponse(String bundleId, String transactionId, BundleResponse response) {
        try {
            return VSBundleCreator.updateResponse(bundleId, transactionId, response);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public BundleResponse deleteResponse(String bundleId, String transactionId, String responseId) {
        try {
            return VSBundleCreator.deleteResponse(bundleId, transactionId, responseId);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<BundleTransportProtocol> setCurrentTransactionProtocols(final String bundleId, final List<BundleTransportProtocol> protocols) {
        try {
            // The connection's returned list is passed back, so callers see the protocol set as
            // the remote side reports it after the replacement.
            return VSBundleCreator.setCurrentTransactionProtocols(bundleId, protocols);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<BundleTransportProtocol> getCurrentTransactionProtocols(final String bundleId) {
        try {
            // Read-only counterpart of setCurrentTransactionProtocols, with the same
            // RemoteException handling.
            return VSBundleCreator.getCurrentTransactionProtocols(bundleId);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }
    
}
