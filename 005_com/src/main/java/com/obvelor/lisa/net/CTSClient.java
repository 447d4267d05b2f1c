package com.obvelor.lisa.net;

import com.obvelor.lisa.coordinator.CVSMonitorInfo;
import com.obvelor.lisa.coordinator.ContinuousValidationService;
import com.obvelor.lisa.coordinator.ScheduleEvent;
import com.obvelor.lisa.coordinator.ScheduleException;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.model.mar.ModelArchive;

import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

/**
 * Client of the registry's Continuous Validation Service (the <code>cvs</code> object on the
 * registry's broker).
 */
public class CTSClient extends ClientBase implements ContinuousValidationService {
    private static final long serialVersionUID = 1L;

    public CTSClient(ServiceName sn) {
        setServiceName(sn);
    }

    private Object call(String method, String[] types, Serializable[] args) throws IOException {
        Object o = invokeMethod(method, types, args);
        throwIOException(o);
        return o;
    }

    private Object callScheduled(String serviceName, String monitorName, String method) throws IOException, ScheduleException {
        Object o = call(method, new String[] { String.class.getName(), String.class.getName() }, new Serializable[] { serviceName, monitorName });
        throwScheduleException(o);
        return o;
    }

    @Override
    public void deployMonitor(ModelArchive mar) throws IOException {
        call("deployMonitor", new String[] { ModelArchive.class.getName() }, new Serializable[] { mar });
    }

    @Override
    public void redeployMonitor(ModelArchive mar) throws IOException {
        call("redeployMonitor", new String[] { ModelArchive.class.getName() }, new Serializable[] { mar });
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<ScheduleEvent> getMonitorEvents(String serviceName, String monitorName) throws IOException {
        return (List<ScheduleEvent>) call("getMonitorEvents", new String[] { String.class.getName(), String.class.getName() },
                new Serializable[] { serviceName, monitorName });
    }

    @Override
    public boolean deleteMonitor(String serviceName, String monitorName) throws IOException, ScheduleException {
        return ((Boolean) callScheduled(serviceName, monitorName, "deleteMonitor")).booleanValue();
    }

    @Override
    public boolean pauseMonitor(String serviceName, String monitorName) throws IOException, ScheduleException {
        return ((Boolean) callScheduled(serviceName, monitorName, "pauseMonitor")).booleanValue();
    }

    @Override
    public boolean resumeMonitor(String serviceName, String monitorName) throws IOException, ScheduleException {
        return ((Boolean) callScheduled(serviceName, monitorName, "resumeMonitor")).booleanValue();
    }

    @Override
    public boolean runMonitorNow(String serviceName, String monitorName) throws IOException, ScheduleException {
        return ((Boolean) callScheduled(serviceName, monitorName, "runMonitorNow")).booleanValue();
    }

    @Override
    public String[] getAllServiceNames() throws IOException {
        return (String[]) call("getAllServiceNames", null, null);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, List<CVSMonitorInfo>> getAllMonitors() throws IOException {
        return (Map<String, List<CVSMonitorInfo>>) call("getAllMonitors", null, null);
    }
}
