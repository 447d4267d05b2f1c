package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.stats.MetricData;
import com.obvelor.lisa.stats.MetricStatusInfo;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestEvent;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/**
 * The registry's side of a test run in a workstation (TestRegistry.registerLocalRun): the
 * workstation pushes the run's information, events and metrics through it so the run can be
 * watched from other places.
 */
public interface CoordinatorBridge {

    void setStaticInfo(String locator, TestCase testCase, RunInfo runInfo, String runName, ModelArchive mar) throws RemoteException;

    void forwardEvent(TestEvent event) throws RemoteException;

    void pushBasicMCInfo(int intervalSize, int sampleRate, boolean paused) throws RemoteException;

    void pushMetricStatuses(ArrayList<MetricStatusInfo> statuses) throws RemoteException;

    void pushMetricData(MetricData data) throws RemoteException;

    /** @return commands for the run (such as a request to stop) given by watchers */
    List<String> pushStatusInfo(int status, long startTime, long estimatedEndTime, long actualTestTime) throws RemoteException;
}
