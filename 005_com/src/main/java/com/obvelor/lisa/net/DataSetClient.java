package com.obvelor.lisa.net;

import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.test.DataSet;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.ParameterList;

import java.io.PrintWriter;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Map;

/**
 * Client-side representation of a data set that lives in another process (a remote data set is
 * shared by all simulators of a run: each {@link #getRecord} call fetches the next record from it).
 */
public class DataSetClient extends ClientBase implements DataSet {
    private static final long serialVersionUID = 1L;

    public DataSetClient() {
    }

    public DataSetClient(ServiceName sn) {
        setServiceName(sn);
    }

    @Override
    public String getName() throws RemoteException {
        return (String) invokeMethod("getName");
    }

    @Override
    public String getType() throws RemoteException {
        return (String) invokeMethod("getType");
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, ?> getRecord(Map<Serializable, Serializable> testState) throws RemoteException, TestRunException {
        Object o = invokeMethod("getRecord", new String[] { Map.class.getName() }, new Serializable[] { (Serializable) testState });
        throwTestRunException(o);
        return (Map<String, ?>) o;
    }

    @Override
    public String getAtend() throws RemoteException {
        return (String) invokeMethod("getAtend");
    }

    @Override
    public void setAtend(String atend) throws RemoteException {
        invokeMethod("setAtend", new String[] { String.class.getName() }, new Serializable[] { atend });
    }

    /**
     * The definition of a remote data set is written where it lives, not through its client.
     */
    @Override
    public void writeXML(PrintWriter pw) throws RemoteException {
        throw new RemoteException("The data set " + getServiceName() + " is remote; its definition is written where it lives.");
    }

    /** A client always stands for a data set in another process. */
    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    public boolean isRandom() throws RemoteException {
        return ((Boolean) invokeMethod("isRandom")).booleanValue();
    }

    @Override
    public ParameterList getParameters() throws RemoteException {
        return (ParameterList) invokeMethod("getParameters");
    }

    @Override
    public void reset() throws RemoteException {
        invokeMethod("reset");
    }

    @Override
    public void destroy() throws RemoteException {
        invokeMethod("destroy");
    }
}
