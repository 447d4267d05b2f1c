package com.obvelor.lisa.net;

import com.obvelor.lisa.coordinator.SimulatorServer;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.simulator.Simulator;
import com.obvelor.lisa.stats.StatKeeper;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;

import java.io.Serializable;
import java.rmi.RemoteException;

/**
 * Client of one simulator (com.obvelor.lisa.simulator.Simulator) started on a simulator server; the simulator is registered under its
 * unique id on the server's broker.
 */
public class SimulatorClient extends ClientBase implements Simulator {
    private static final long serialVersionUID = 1L;

    private final String uid;

    public SimulatorClient(SimulatorServer server, String uid) throws RemoteException {
        this.uid = uid;
        setServiceName((server == null ? NetConstants.getOurPrimaryName() : server.getServiceName()).makeServiceNameFromParent(uid));
    }

    @Override
    public String getUid() {
        return uid;
    }

    @Override
    public String getName() throws RemoteException {
        return (String) invokeMethod("getName");
    }

    @Override
    public SimulatorClient getClient() {
        return this;
    }

    @Override
    public String getRunName() throws RemoteException {
        return (String) invokeMethod("getRunName");
    }

    @Override
    public SimulatorServer getSimulatorServer() throws RemoteException {
        return (SimulatorServer) invokeMethod("getSimulatorServer");
    }

    @Override
    public void initRun(String runName, ModelArchive archive, CoordinatorClient coord, TestCase test, int numInstancesToRun, int instanceOffset,
            long startTime) throws RemoteException, LisaException {
        Object o = invokeMethod("initRun",
                new String[] { String.class.getName(), ModelArchive.class.getName(), CoordinatorClient.class.getName(), TestCase.class.getName(),
                        Integer.TYPE.getName(), Integer.TYPE.getName(), Long.TYPE.getName() },
                new Serializable[] { runName, archive, coord, test, Integer.valueOf(numInstancesToRun), Integer.valueOf(instanceOffset),
                        Long.valueOf(startTime) });
        throwLisaException(o);
    }

    @Override
    public void setCoordinatorEventFilter(int[] events) throws RemoteException {
        invokeMethod("setCoordinatorEventFilter", new String[] { int[].class.getName() }, new Serializable[] { events });
    }

    @Override
    public void startTest() throws RemoteException {
        invokeMethod("startTest");
    }

    @Override
    public int modifyNumInstances(int diff, boolean add) throws RemoteException {
        return ((Integer) invokeMethod("modifyNumInstances", new String[] { Integer.TYPE.getName(), Boolean.TYPE.getName() },
                new Serializable[] { Integer.valueOf(diff), Boolean.valueOf(add) })).intValue();
    }

    @Override
    public int getNumInstances() throws RemoteException {
        return ((Integer) invokeMethod("getNumInstances")).intValue();
    }

    @Override
    public int getNumStopping() throws RemoteException {
        return ((Integer) invokeMethod("getNumStopping")).intValue();
    }

    @Override
    public int getAllInstanceCount() throws RemoteException {
        return ((Integer) invokeMethod("getAllInstanceCount")).intValue();
    }

    @Override
    public CoordinatorClient getCoordinator() throws RemoteException {
        return (CoordinatorClient) invokeMethod("getCoordinator");
    }

    @Override
    public void prepareToRunAgain(int num) throws LisaException, RemoteException {
        Object o = invokeMethod("prepareToRunAgain", new String[] { Integer.TYPE.getName() }, new Serializable[] { Integer.valueOf(num) });
        throwLisaException(o);
    }

    @Override
    public void stopTest(boolean force) throws RemoteException {
        invokeMethod("stopTest", new String[] { Boolean.TYPE.getName() }, new Serializable[] { Boolean.valueOf(force) });
    }

    @Override
    public void stopOrCancelTest(boolean andSendStatusIfRunning) throws RemoteException {
        invokeMethod("stopOrCancelTest", new String[] { Boolean.TYPE.getName() }, new Serializable[] { Boolean.valueOf(andSendStatusIfRunning) });
    }

    @Override
    public StatKeeper getStats() throws RemoteException {
        return (StatKeeper) invokeMethod("getStats");
    }

    @Override
    public void registerSyncPoint(String name) throws RemoteException {
        invokeMethod("registerSyncPoint", new String[] { String.class.getName() }, new Serializable[] { name });
    }

    @Override
    public void waitForSyncPoint(String name, long howLongMillis) throws RemoteException {
        long old = getTimeout();
        // the wait may take as long as the sync point allows, plus the normal call time
        setTimeout(old + howLongMillis);
        try {
            invokeMethod("waitForSyncPoint", new String[] { String.class.getName(), Long.TYPE.getName() },
                    new Serializable[] { name, Long.valueOf(howLongMillis) });
        } finally {
            setTimeout(old);
        }
    }
}
