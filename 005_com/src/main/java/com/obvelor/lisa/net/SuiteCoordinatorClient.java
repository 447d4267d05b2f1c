package com.obvelor.lisa.net;

import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.coordinator.SuiteCoordinator;
import com.obvelor.lisa.history.SuiteExecHistory;
import com.obvelor.lisa.model.mar.ModelArchive;

import java.io.Serializable;
import java.rmi.RemoteException;

/**
 * Client of the coordinator of a suite run.
 */
public class SuiteCoordinatorClient extends CoordinatorClient implements SuiteCoordinator {
    private static final long serialVersionUID = 1L;

    public SuiteCoordinatorClient(ServiceName parent, String stgUnique) {
        super(parent, stgUnique, null);
    }

    @Override
    public SuiteCoordinatorClient getClient() {
        return this;
    }

    @Override
    public void setModelArchive(ModelArchive mar) throws Exception {
        Object o = invokeMethod("setModelArchive", new String[] { ModelArchive.class.getName() }, new Serializable[] { mar });
        throwException(o);
    }

    @Override
    public SuiteExecHistory getSuiteExecHistory() throws RemoteException {
        return (SuiteExecHistory) invokeMethod("getSuiteExecHistory");
    }
}
