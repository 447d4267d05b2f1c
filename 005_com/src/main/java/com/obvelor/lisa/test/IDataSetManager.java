package com.obvelor.lisa.test;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

/**
 * Hands out the global data sets of a staged test; the coordinator serves it to its simulators.
 */
public interface IDataSetManager extends Remote {

	DataSet getDataSet(String name) throws RemoteException;

	Map<String, DataSet> getDataSets() throws RemoteException;
}
