package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.net.SimulatorClient;
import com.obvelor.lisa.test.DataSet;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestRunException;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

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

    /**
     * Executes one step of the test here, with the given test state and global data sets. State the
     * step leaves to hold over is kept per test case until {@link #remoteNodeExecCleanup(String)}.
     */
    NodeExecResponse executeNode(TestCase test, Map<Object, Object> state, String node, Map<String, DataSet> globals) throws RemoteException;

    /** Releases the state held over for the test case by {@link #executeNode}. */
    void remoteNodeExecCleanup(String testCaseId) throws RemoteException;
}
