package com.obvelor.lisa.test;

import com.obvelor.util.ParameterList;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

/**
 * A source of records. Each time a step that uses the data set runs, the data set hands out a
 * record whose fields become properties. A global data set is shared by all executions of a
 * test (and through the coordinator by all simulators); a local one is made for each
 * execution.
 */
public interface DataSet extends Remote {

	String getName() throws RemoteException;

	String getType() throws RemoteException;

	/**
	 * @return the next record, or null when the data set is used up and has an at-end step
	 */
	Map<String, ?> getRecord(Map<Serializable, Serializable> testState) throws RemoteException, TestRunException;

	/**
	 * @return the step to go to when the data set is used up, or null to start over
	 */
	String getAtend() throws RemoteException;

	void setAtend(String atend) throws RemoteException;

	/**
	 * Writes the data set's {@code <DataSet>} element.
	 */
	void writeXML(java.io.PrintWriter pw) throws RemoteException;

	boolean isLocal() throws RemoteException;

	boolean isRandom() throws RemoteException;

	ParameterList getParameters() throws RemoteException;

	void reset() throws RemoteException;

	void destroy() throws RemoteException;
}
