package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.history.SuiteExecHistory;
import com.obvelor.lisa.model.mar.ModelArchive;

import java.rmi.RemoteException;

/**
 * Coordinator of the run of a suite of tests.
 */
public interface SuiteCoordinator extends Coordinator {

    void setModelArchive(ModelArchive mar) throws Exception;

    SuiteExecHistory getSuiteExecHistory() throws RemoteException;
}
