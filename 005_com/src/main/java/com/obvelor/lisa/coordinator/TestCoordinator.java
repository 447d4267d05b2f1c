package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.history.TestRunHistory;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;

import java.rmi.RemoteException;

/**
 * Coordinator of the run of one test case.
 */
public interface TestCoordinator extends Coordinator {

    TestCase getTestCase() throws RemoteException;

    /** Milliseconds between the starts of the virtual users. */
    long getPaceInMillis() throws RemoteException;

    TestRunHistory getTestRunHistory() throws RemoteException;

    /** Runs instances more users on the named simulator ("auto": chosen by the registry). */
    void addSimulator(String simName, int instances, int cycles) throws RemoteException, LisaException;
}
