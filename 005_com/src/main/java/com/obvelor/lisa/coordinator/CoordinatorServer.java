package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.net.LisaServerObject;
import com.obvelor.lisa.test.TestDefException;

import java.rmi.RemoteException;
import java.util.Hashtable;

/**
 * The coordinator server: hosts the coordinators of the test runs staged on it.
 */
public interface CoordinatorServer extends LisaServerObject {

    /** Name of the coordinator server object when none is given. */
    String DEF_CS_TARGET = "Coordinator";

    String getName() throws RemoteException;

    String getLabName() throws RemoteException;

    /** Host name the server is reached at. */
    String getHostAddress() throws RemoteException;

    /** Coordinators running on the server, by name. */
    Hashtable<String, Coordinator> getCoordinators() throws RemoteException;

    TestCoordinator startTestCoordinator() throws TestDefException, RemoteException;

    SuiteCoordinator startSuiteCoordinator() throws TestDefException, RemoteException;

    void removeCoordinator(String coordName) throws RemoteException;
}
