package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.net.SimulatorClient;
import com.obvelor.lisa.test.TestRunException;

import java.rmi.RemoteException;
import java.util.List;

/**
 * The simulator server: starts simulators (the hosts of virtual users) for the coordinators.
 */
public interface SimulatorServer extends ServiceManagerSupport {

    /** Name of the simulator server object when none is given. */
    String DEF_TARGET_NAME = "Simulator";

    String getName() throws RemoteException;

    String getLabName() throws RemoteException;

    /** Host name the server is reached at. */
    String getHostAddress() throws RemoteException;

    /** Simulators running on the server. */
    List<SimulatorClient> getSimulators() throws RemoteException;

    /** Starts a simulator for the staged run with the given unique id. */
    SimulatorClient startSimulator(String stgUniqueId) throws TestRunException, RemoteException;

    /** How many more virtual users the server can take. */
    int getAvailableCapacity() throws RemoteException;

    void removeSimulator(String uid) throws RemoteException;
}
