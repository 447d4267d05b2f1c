package com.obvelor.lisa.net;

import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.util.os.OSUtils;
import com.obvelor.util.MonitoredObject;
import com.obvelor.util.json.SerializableJSONObject;

import java.lang.management.ManagementFactory;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.EmptyStackException;
import java.util.Map;

/**
 * A server object reachable through the remote-call layer: registered with
 * {@link ServerRequestHandler#registerTarget(LisaServerObject)} under its service name, it is
 * called by the clients ({@link ClientBase}) it hands out. The status and diagnostic members have
 * defaults for server objects that keep no diagnostics (LisaServerObjectImpl and the clients
 * provide them).
 */
public interface LisaServerObject extends MonitoredObject {

    /** Name the object is registered and reached under. */
    ServiceName getServiceName() throws RemoteException;

    /** A client that calls this object remotely. */
    ClientBase getClient() throws RemoteException;

    String dumpThreads(String tag) throws RemoteException;

    String dumpHeap(String tag) throws RemoteException;

    String gc() throws RemoteException;

    /** A server object in this process is alive as long as it exists. */
    @Override
    default boolean monitorAlert() throws Exception {
        return true;
    }

    default String getLisaVersion() throws RemoteException {
        return Environment.getVersionString();
    }

    default String getOsName() throws RemoteException {
        return OSUtils.getOperatingSystemName();
    }

    default String getJavaVersion() throws RemoteException {
        return System.getProperty("java.version");
    }

    /** Time (milliseconds since 1970) the server's process started. */
    default long getStartTime() throws RemoteException {
        return ManagementFactory.getRuntimeMXBean().getStartTime();
    }

    /** Milliseconds the server's process has been running. */
    default long getUpTime() throws RemoteException {
        return ManagementFactory.getRuntimeMXBean().getUptime();
    }

    /** Status of the server: its name, host and port. */
    default SerializableJSONObject getServerStatus() throws RemoteException {
        ServiceName sn = getServiceName();
        SerializableJSONObject status = new SerializableJSONObject();
        status.getJSONObject().put("Type", getClass().getSimpleName());
        status.getJSONObject().put("Name", sn.getName());
        status.getJSONObject().put("Host", sn.getHost());
        status.getJSONObject().put("Port", sn.getPort());
        return status;
    }

    /** Zip of the diagnostic files of the server. */
    default byte[] getDiagnosticZip() throws RemoteException {
        throw new RemoteException("No diagnostics kept by " + getClass().getName());
    }

    /** Sets every logger to the given log4j level, keeping the current levels for popLogging. */
    default void pushLogging(String newlog4jLogLevel) throws RemoteException {
        throw new RemoteException("Log levels cannot be changed on " + getClass().getName());
    }

    /** Restores the levels saved by the last pushLogging. */
    default void popLogging() throws RemoteException, EmptyStackException {
        throw new EmptyStackException();
    }

    /** Current metrics of the server (none by default). */
    default Map<String, Number> getMetrics() throws RemoteException {
        return Collections.emptyMap();
    }

    default Map<String, Number> getMetrics(int lastx_minutes) throws RemoteException {
        return getMetrics();
    }

    default Map<String, Number> getMetrics(int lastx_minutes, boolean includeCurrent) throws RemoteException {
        return getMetrics();
    }

    /** Mobile devices attached to the server, by name (none by default). */
    default <T> Map<String, T> getAttachedMobileDevices() throws RemoteException {
        return Collections.emptyMap();
    }
}
