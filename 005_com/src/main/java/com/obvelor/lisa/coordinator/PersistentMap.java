package com.obvelor.lisa.coordinator;

import java.rmi.RemoteException;
import java.util.Map;

/**
 * String values kept by the registry under a namespace and a key, surviving restarts.
 */
public interface PersistentMap {

    String getMapValue(String namespace, String key) throws RemoteException;

    /** @return the value the key had before, or null */
    String putMapValue(String namespace, String key, String value) throws RemoteException;

    /** @return the value the key had, or null */
    String removeMapValue(String namespace, String key) throws RemoteException;

    Map<String, String> getAllMapValues(String namespace) throws RemoteException;
}
