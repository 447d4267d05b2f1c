package com.obvelor.lisa.simulator;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.SimulatorServer;
import com.obvelor.lisa.coordinator.SyncPointSupport;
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
 * Contract for a Simulator process.
 */
public interface Simulator extends LisaServerObject, SyncPointSupport, MonitoredObject
{
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 CA, Inc.  All rights reserved";

    /**
     * Get the name
     *
     * @return a name
     * @throws RemoteException on error
     */
    String getName()
        throws RemoteException;


    /**
     * Shortcut
     *
     * @return a client
     * @throws RemoteException on error
     */
    @Override
    SimulatorClient getClient()
        throws RemoteException;


    /**
     * Get the run name
     *
     * @return a run name
     * @throws RemoteException on error
     */
    String getRunName()
        throws RemoteException;


    /**
     * So we can clean ourselves out
     *
     * @return the server
     * @throws RemoteException on error
     */
    SimulatorServer getSimulatorServer()
        throws RemoteException;


    /**
     * Initialize the run.  Should setup direct connections to the coordinator if needed.
     *
     * @param runName   the named run
     * @param archive   the model archive
     * @param coord     the coordinator
     * @param test      the test to run
     * @param numInstancesToRun how many instances should we run
     * @param instanceOffset used for a multi-simulator environment where the first simulator will have an offset zero and the second will have an offet of 1
     * @param startTime the time the test should start
     * @throws RemoteException on remote failure
     * @throws LisaException   on local failure in a number of places
     */
    void initRun(String runName, ModelArchive archive, CoordinatorClient coord, TestCase test, int numInstancesToRun, int instanceOffset, long startTime)
        throws RemoteException, LisaException;


    /**
     * Set the new filter.
     *
     * @param filter a new filter set
     * @throws RemoteException on error
     */
    void setCoordinatorEventFilter(int[] filter)
        throws RemoteException;


    /**
     * Start a test.  Spawn instances and enable event triggering
     *
     * @throws RemoteException on error
     */
    void startTest()
        throws RemoteException;


    /**
     * Modify the number of instances.  Fewer instances mean that they
     * are notified by tap to shutdown, which they are immediately
     * required to honor.
     *
     * @param diff   how many to add or subtract
     * @param reduce if decreasing, whether to kill or just not runs
     * @return the actual change, which might not be the requested
     *         change because of runtimes above the maxRuntime
     * @throws RemoteException on error
     */
    int modifyNumInstances(int diff, boolean reduce)
        throws RemoteException;


    /**
     * How many are running, as opposed to stopping
     *
     * @return a number
     * @throws RemoteException on error
     */
    int getNumInstances()
        throws RemoteException;


    /**
     * How many are supposed to stop soon
     *
     * @return a number
     * @throws RemoteException on error
     */
    int getNumStopping()
        throws RemoteException;


    /**
     * @return how many instances are taking up memory
     * @throws RemoteException on error
     */
    int getAllInstanceCount()
        throws RemoteException;


    /**
     * Useful for triggering events
     *
     * @return a coordinator
     * @throws RemoteException on error
     */
    CoordinatorClient getCoordinator()
        throws RemoteException;


    /**
     * Clear and set up a run again
     *
     * @param numInstances how many we want
     * @throws RemoteException on error
     * @throws LisaException   if we are still running or it's too late (endTime to near to currentTime)
     *                         to reschedule this test
     */
    void prepareToRunAgain(int numInstances)
        throws LisaException, RemoteException;


    /**
     * Stop running this test. Force stop all rudely by specifying immediate = true
     *
     * @param immediate how quickly
     * @throws RemoteException on error
     */
    void stopTest(boolean immediate)
        throws RemoteException;


    /**
     * Stop a test or cancel it depending on if it's currently running or just still queued in the scheduler
     *
     * @param andSendStatusIfRunning flip status if currently running
     * @throws RemoteException on error
     */
    void stopOrCancelTest(boolean andSendStatusIfRunning)
        throws RemoteException;


    /**
     * Get the client stats
     *
     * @return the stats
     * @throws RemoteException on error
     */
    StatKeeper getStats()
        throws RemoteException;


    /**
     * Get a UID or throw in case of wrong version
     *
     * @return the UID
     * @throws RemoteException on error
     */
    String getUid()
        throws RemoteException;
}
