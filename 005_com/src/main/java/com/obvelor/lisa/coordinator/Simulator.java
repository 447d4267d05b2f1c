/*
 * Remote interface for a simulator hosted by a SimulatorServer; every method declares
 * RemoteException so it can be called across RMI. It covers a run's lifecycle: initRun with a
 * model archive, coordinator client, test case and two counts, then startTest, stopTest and
 * prepareToRunAgain. It also has queries for names, host, coordinator, stats and instance counts.
 * Through its parent interfaces it also offers sync-point support and monitoring.
 */
package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.net.CoordinatorClient;
import com.obvelor.lisa.net.LisaServerObject;
import com.obvelor.lisa.net.SimulatorClient;
import com.obvelor.lisa.stats.StatKeeper;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.util.MonitoredObject;

import java.rmi.RemoteException;

/**
 * Virtual Machine-like object that works with Coordinator & SimulatorServer
 */
public interface Simulator
    extends LisaServerObject, SyncPointSupport, MonitoredObject {

    String getName()
        throws RemoteException;

    SimulatorClient getClient()
        throws RemoteException;

    String getRunName()
        throws RemoteException;

    // who's hosting us
    SimulatorServer getSimulatorServer()
        throws RemoteException;

    /**
     * Besides the listed parameters, it may fail with LisaException as well as a remote error.
     */
    void initRun(String msg, ModelArchive archive, CoordinatorClient coord, TestCase runPlan, int num, int dataSize)
        throws RemoteException, LisaException;

    /**
     * Takes the event ids as an int array, the same form EventHandler uses for its filter.
     */
    void setCoordinatorEventFilter(int[] events)
        throws RemoteException;

    void startTest()
        throws RemoteException;

    /**
     * Takes a difference and a flag saying whether to add, and returns an int.
     */
    int modifyNumInstances(int diff, boolean add)
        throws RemoteException;

    int getNumInstances()
        throws RemoteException;

    int getNumStopping()
        throws RemoteException;

    int getAllInstanceCount()
        throws RemoteException;

    CoordinatorClient getCoordinator()
        throws RemoteException;

    /**
     * Like initRun, it may fail with LisaException as well as a remote error.
     */
    void prepareToRunAgain(int num)
        throws LisaException, RemoteException;

    /**
     * The force flag is handed to the implementation, which decides how strictly to stop.
     */
    void stopTest(boolean force)
        throws RemoteException;

    StatKeeper getStats()
        throws RemoteException;

    String getUid()
        throws RemoteException;
}
