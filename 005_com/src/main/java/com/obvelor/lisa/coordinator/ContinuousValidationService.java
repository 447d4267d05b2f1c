package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.model.mar.ModelArchive;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * The Continuous Validation Service of the registry: monitors (model archives run on a schedule)
 * grouped by service name.
 */
public interface ContinuousValidationService {

    void deployMonitor(ModelArchive mar) throws IOException;

    void redeployMonitor(ModelArchive mar) throws IOException;

    List<ScheduleEvent> getMonitorEvents(String serviceName, String monitorName) throws IOException;

    boolean deleteMonitor(String serviceName, String monitorName) throws IOException, ScheduleException;

    boolean pauseMonitor(String serviceName, String monitorName) throws IOException, ScheduleException;

    boolean resumeMonitor(String serviceName, String monitorName) throws IOException, ScheduleException;

    boolean runMonitorNow(String serviceName, String monitorName) throws IOException, ScheduleException;

    String[] getAllServiceNames() throws IOException;

    /** @return the monitors of every service, by service name */
    Map<String, List<CVSMonitorInfo>> getAllMonitors() throws IOException;
}
