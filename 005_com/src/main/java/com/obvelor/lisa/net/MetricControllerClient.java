package com.obvelor.lisa.net;

import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.stats.MetricCollector;
import com.obvelor.lisa.stats.MetricController;
import com.obvelor.lisa.stats.MetricData;
import com.obvelor.lisa.stats.MetricStatusInfo;

import java.io.Serializable;
import java.rmi.RemoteException;

/**
 * Client of the metric controller of a test run.
 */
public class MetricControllerClient extends ClientBase implements MetricController {
    private static final long serialVersionUID = 1L;

    public MetricControllerClient(ServiceName sn) {
        setServiceName(sn);
    }

    @Override
    public void setIntervalSize(int intervalSize) throws RemoteException {
        invokeMethod("setIntervalSize", new String[] { Integer.TYPE.getName() }, new Serializable[] { Integer.valueOf(intervalSize) });
    }

    @Override
    public int getIntervalSize() throws RemoteException {
        return ((Integer) invokeMethod("getIntervalSize")).intValue();
    }

    @Override
    public void setSampleRate(int newSamp) throws RemoteException {
        invokeMethod("setSampleRate", new String[] { Integer.TYPE.getName() }, new Serializable[] { Integer.valueOf(newSamp) });
    }

    @Override
    public int getSampleRate() throws RemoteException {
        return ((Integer) invokeMethod("getSampleRate")).intValue();
    }

    @Override
    public void setCollectTimeout(int timeoutSeconds) throws RemoteException {
        invokeMethod("setCollectTimeout", new String[] { Integer.TYPE.getName() }, new Serializable[] { Integer.valueOf(timeoutSeconds) });
    }

    @Override
    public MetricData getMetricData() throws RemoteException {
        return (MetricData) invokeMethod("getMetricData");
    }

    @Override
    @SuppressWarnings("unchecked")
    public java.util.List<MetricStatusInfo> getMSIList() throws RemoteException {
        return (java.util.List<MetricStatusInfo>) invokeMethod("getMSIList");
    }

    @Override
    public MetricStatusInfo getMetric(String shortName) throws RemoteException {
        return (MetricStatusInfo) invokeMethod("getMetric", new String[] { String.class.getName() }, new Serializable[] { shortName });
    }

    @Override
    public MetricStatusInfo addCollector(MetricCollector mc) throws RemoteException {
        return (MetricStatusInfo) invokeMethod("addCollector", new String[] { MetricCollector.class.getName() }, new Serializable[] { mc });
    }

    @Override
    public void removeCollector(String shortName) throws RemoteException {
        invokeMethod("removeCollector", new String[] { String.class.getName() }, new Serializable[] { shortName });
    }

    @Override
    public void modifyScaleLive(String shortName, double scale) throws RemoteException {
        invokeMethod("modifyScaleLive", new String[] { String.class.getName(), Double.TYPE.getName() }, new Serializable[] { shortName, Double.valueOf(scale) });
    }

    @Override
    public void startCollecting() throws RemoteException {
        invokeMethod("startCollecting");
    }

    @Override
    public void pauseCollecting() throws RemoteException {
        invokeMethod("pauseCollecting");
    }

    @Override
    public boolean isPaused() throws RemoteException {
        return ((Boolean) invokeMethod("isPaused")).booleanValue();
    }

    @Override
    public void stopCollecting() throws RemoteException {
        invokeMethod("stopCollecting");
    }
}
