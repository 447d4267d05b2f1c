package com.obvelor.lisa.net;

import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.coordinator.TestCoordinator;
import com.obvelor.lisa.history.TestRunHistory;
import com.obvelor.lisa.test.TestCase;

import java.io.Serializable;
import java.rmi.RemoteException;

/**
 * Client of the coordinator of a test case run.
 */
public class TestCoordinatorClient extends CoordinatorClient implements TestCoordinator {
    private static final long serialVersionUID = 1L;

    /** Whether the coordinator runs in a VSE (its events come from the VSE's broker). */
    private final boolean forVSE;

    public TestCoordinatorClient(ServiceName parent, String stgUnique, String locator) {
        this(parent, stgUnique, locator, false);
    }

    public TestCoordinatorClient(ServiceName parent, String stgUnique, String locator, boolean forVSE) {
        super(parent, stgUnique, locator);
        this.forVSE = forVSE;
    }

    public boolean isForVSE() {
        return forVSE;
    }

    @Override
    public TestCoordinatorClient getClient() {
        return this;
    }

    @Override
    public TestCase getTestCase() throws RemoteException {
        return (TestCase) invokeMethod("getTestCase");
    }

    @Override
    public long getPaceInMillis() throws RemoteException {
        return ((Long) invokeMethod("getPaceInMillis")).longValue();
    }

    @Override
    public TestRunHistory getTestRunHistory() throws RemoteException {
        return (TestRunHistory) invokeMethod("getTestRunHistory");
    }

    public void addSimulator(String simName, int instances, int cycles) throws RemoteException {
        invokeMethod("addSimulator", new String[] { String.class.getName(), int.class.getName(), int.class.getName() },
            new Serializable[] { simName, Integer.valueOf(instances), Integer.valueOf(cycles) });
    }
}
