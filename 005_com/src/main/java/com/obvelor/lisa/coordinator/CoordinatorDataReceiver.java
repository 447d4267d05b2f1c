package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.net.ClientBase;
import com.obvelor.lisa.net.LisaServerObject;
import com.obvelor.lisa.net.RemoteEventDeliverySupport;
import com.obvelor.lisa.net.ServerRequestHandler;
import com.obvelor.lisa.stats.MetricController;
import com.obvelor.lisa.stats.MetricData;
import com.obvelor.lisa.stats.MetricStatusInfo;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.util.ThreadDumper;
import com.obvelor.util.XMLObjectSerialization;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The registry's end of a test run in a workstation (TestRegistry.registerLocalRun): it receives
 * what the workstation pushes through the {@link CoordinatorBridge} and offers the run to others
 * as a coordinator (registered under the run's unique id on the registry's broker) and a metric
 * controller, whose actions go back to the workstation as commands.
 */
public class CoordinatorDataReceiver implements CoordinatorBridge, LisaServerObject {
    private static final Log LOG = LogFactory.getLog(CoordinatorDataReceiver.class);

    /** A run not heard from for this long counts as gone. */
    private static final long SILENCE_LIMIT_MS = 60 * 1000L;

    private final ServiceName registrySn;
    private final ServiceName bridgeSn;
    private final ServiceName coordinatorSn;
    private final ServiceName metricsSn;
    private final String uniqueId;

    private volatile String locator;
    private volatile TestCase testCase;
    private volatile RunInfo runInfo;
    private volatile String runName;
    private volatile ModelArchive mar;

    private volatile int status;
    private volatile long startTime;
    private volatile long estimatedEndTime;
    private volatile long actualTestTime;
    private volatile int intervalSize;
    private volatile int sampleRate;
    private volatile boolean paused;
    private volatile List<MetricStatusInfo> metricStatuses = new ArrayList<MetricStatusInfo>();
    private volatile MetricData metricData;
    private volatile long lastHeard = System.currentTimeMillis();
    private int errorEvents;

    private final List<String> commands = new ArrayList<String>();
    /** The run as a coordinator, registered under the run's unique id. */
    private final TestCoordinator coordinator;
    /** The run's metric controller. */
    private final MetricController metrics;
    private final RemoteEventDeliverySupport events;

    public CoordinatorDataReceiver(ServiceName registrySn, String uniqueId) throws RemoteException {
        this.registrySn = registrySn;
        this.uniqueId = uniqueId;
        this.bridgeSn = registrySn.makeServiceNameFromParent("bridge" + uniqueId);
        this.coordinatorSn = registrySn.makeServiceNameFromParent(uniqueId);
        this.metricsSn = registrySn.makeServiceNameFromParent(MetricController.TARGET_NAME + uniqueId);
        this.coordinator = CoordinatorProxy.makeCoordinator(this);
        this.metrics = CoordinatorProxy.makeMetricController(this);
        this.events = new RemoteEventDeliverySupport(coordinator);
        ServerRequestHandler.registerTarget(this);
        ServerRequestHandler.registerTarget(coordinator);
        ServerRequestHandler.registerTarget((LisaServerObject) metrics);
    }

    // ----------------------------------------------------------- bridge

    @Override
    public void setStaticInfo(String locator, TestCase testCase, RunInfo runInfo, String runName, ModelArchive mar) {
        this.locator = locator;
        this.testCase = testCase;
        this.runInfo = runInfo;
        this.runName = runName;
        this.mar = mar;
        heard();
    }

    @Override
    public void forwardEvent(TestEvent event) {
        heard();
        if (event.getEventId() == TestEvent.EVENT_ABEND || TestEvent.isAbortErrorEventID(event.getEventId())) {
            synchronized (this) {
                errorEvents++;
            }
        }
        events.pushEvent(event, false);
    }

    @Override
    public void pushBasicMCInfo(int intervalSize, int sampleRate, boolean paused) {
        this.intervalSize = intervalSize;
        this.sampleRate = sampleRate;
        this.paused = paused;
        heard();
    }

    @Override
    public void pushMetricStatuses(ArrayList<MetricStatusInfo> statuses) {
        this.metricStatuses = CoordinatorProxy.copy(statuses);
        heard();
    }

    @Override
    public void pushMetricData(MetricData data) {
        this.metricData = data;
        heard();
    }

    @Override
    public List<String> pushStatusInfo(int status, long startTime, long estimatedEndTime, long actualTestTime) {
        this.status = status;
        this.startTime = startTime;
        this.estimatedEndTime = estimatedEndTime;
        this.actualTestTime = actualTestTime;
        heard();
        synchronized (commands) {
            if (commands.isEmpty()) {
                return null;
            }
            ArrayList<String> out = new ArrayList<String>(commands);
            commands.clear();
            return out;
        }
    }

    /** Queues an action for the workstation: <code>source/method/arguments as XML</code>. */
    void queueCommand(CoordinatorProxy.Source source, String method, Object[] args) {
        String command = source.name() + "/" + method + "/" + XMLObjectSerialization.safeObjectToXML(args == null ? new Object[0] : args);
        synchronized (commands) {
            commands.add(command);
        }
        LOG.debug("Queued " + source + "." + method + " for local run " + uniqueId);
    }

    private void heard() {
        lastHeard = System.currentTimeMillis();
    }

    boolean isAlive() {
        return System.currentTimeMillis() - lastHeard <= SILENCE_LIMIT_MS;
    }

    /** The client the workstation pushes through. */
    @Override
    public BridgeClient getClient() {
        return new BridgeClient(bridgeSn);
    }

    /** The run as a coordinator, for others to watch and steer. */
    public Coordinator getCoordinator() {
        return new com.obvelor.lisa.net.TestCoordinatorClient(registrySn, uniqueId, locator);
    }

    /** Stops offering the run. */
    public void destroy() {
        events.destroy();
        try {
            ServerRequestHandler.removeTarget((LisaServerObject) metrics, true);
            ServerRequestHandler.removeTarget(coordinator, true);
            ServerRequestHandler.removeTarget(this, true);
        } catch (RemoteException e) {
            LOG.warn("Could not remove the objects of local run " + uniqueId, e);
        }
    }

    // ----------------------------------------------------------- data for the proxies

    String getUniqueId() {
        return uniqueId;
    }

    String getLocator() {
        return locator;
    }

    String getRunName() {
        return runName;
    }

    void setRunName(String runName) {
        this.runName = runName;
    }

    TestCase getTestCase() {
        return testCase;
    }

    RunInfo getRunInfo() {
        return runInfo;
    }

    ModelArchive getModelArchive() {
        return mar;
    }

    int getRunStatus() {
        return status;
    }

    long getRunStartTime() {
        return startTime;
    }

    long getRunEstimatedEndTime() {
        return estimatedEndTime;
    }

    long getRunActualTestTime() {
        return actualTestTime;
    }

    int getIntervalSize() {
        return intervalSize;
    }

    int getSampleRate() {
        return sampleRate;
    }

    boolean isPaused() {
        return paused;
    }

    List<MetricStatusInfo> getMetricStatuses() {
        return metricStatuses;
    }

    MetricData getMetricData() {
        return metricData;
    }

    synchronized int getErrorEventCount() {
        return errorEvents;
    }

    RemoteEventDeliverySupport getEventSupport() {
        return events;
    }

    ServiceName getRegistryServiceName() {
        return registrySn;
    }

    ServiceName getCoordinatorServiceName() {
        return coordinatorSn;
    }

    ServiceName getMetricsServiceName() {
        return metricsSn;
    }

    // ----------------------------------------------------------- server object

    @Override
    public ServiceName getServiceName() {
        return bridgeSn;
    }

    @Override
    public String dumpThreads(String tag) {
        return ThreadDumper.getThreadDump();
    }

    @Override
    public String dumpHeap(String tag) {
        throw new UnsupportedOperationException("dumpHeap");
    }

    @Override
    public String gc() {
        System.gc();
        return uniqueId;
    }

    /** Client of the bridge, used by the workstation. */
    public static final class BridgeClient extends ClientBase implements CoordinatorBridge {
        private static final long serialVersionUID = 1L;

        BridgeClient(ServiceName sn) {
            setServiceName(sn);
        }

        @Override
        public void setStaticInfo(String locator, TestCase testCase, RunInfo runInfo, String runName, ModelArchive mar) throws RemoteException {
            invokeMethod("setStaticInfo",
                    new String[] { String.class.getName(), TestCase.class.getName(), RunInfo.class.getName(), String.class.getName(), ModelArchive.class.getName() },
                    new Serializable[] { locator, testCase, (Serializable) runInfo, runName, mar });
        }

        @Override
        public void forwardEvent(TestEvent event) throws RemoteException {
            invokeMethodAsync("forwardEvent", new String[] { TestEvent.class.getName() }, new Serializable[] { event });
        }

        @Override
        public void pushBasicMCInfo(int intervalSize, int sampleRate, boolean paused) throws RemoteException {
            invokeMethodAsync("pushBasicMCInfo", new String[] { Integer.TYPE.getName(), Integer.TYPE.getName(), Boolean.TYPE.getName() },
                    new Serializable[] { Integer.valueOf(intervalSize), Integer.valueOf(sampleRate), Boolean.valueOf(paused) });
        }

        @Override
        public void pushMetricStatuses(ArrayList<MetricStatusInfo> statuses) throws RemoteException {
            invokeMethodAsync("pushMetricStatuses", new String[] { ArrayList.class.getName() }, new Serializable[] { statuses });
        }

        @Override
        public void pushMetricData(MetricData data) throws RemoteException {
            invokeMethodAsync("pushMetricData", new String[] { MetricData.class.getName() }, new Serializable[] { data });
        }

        @Override
        @SuppressWarnings("unchecked")
        public List<String> pushStatusInfo(int status, long startTime, long estimatedEndTime, long actualTestTime) throws RemoteException {
            return (List<String>) invokeMethod("pushStatusInfo", new String[] { Integer.TYPE.getName(), Long.TYPE.getName(), Long.TYPE.getName(), Long.TYPE.getName() },
                    new Serializable[] { Integer.valueOf(status), Long.valueOf(startTime), Long.valueOf(estimatedEndTime), Long.valueOf(actualTestTime) });
        }
    }
}
