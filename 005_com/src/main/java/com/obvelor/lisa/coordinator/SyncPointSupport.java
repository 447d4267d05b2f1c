package com.obvelor.lisa.coordinator;

import java.rmi.RemoteException;

/**
 * Sync points: named places in a test where the virtual users wait for each other.
 */
public interface SyncPointSupport {

    /** Announces that a user will wait at the named sync point. */
    void registerSyncPoint(String name) throws RemoteException;

    /** Waits at the named sync point until all registered users are there, at most the given time. */
    void waitForSyncPoint(String name, long howLongMillis) throws RemoteException;
}
