package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.net.MetricControllerClient;
import com.obvelor.lisa.net.TestCoordinatorClient;
import com.obvelor.lisa.stats.MetricController;
import com.obvelor.lisa.stats.MetricStatusInfo;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * The registry's stand-in for the coordinator (and its metric controller) of a test run in a
 * workstation: questions are answered from what the workstation pushed through its
 * {@link CoordinatorBridge}, actions are queued as commands the workstation picks up with its
 * next status push (see ForwardingCoordinator).
 */
public class CoordinatorProxy implements InvocationHandler {

    /** Which object of the run a command is for. */
    public enum Source {
        COORDINATOR, METRICS_CONTROLLER
    }

    private final CoordinatorDataReceiver receiver;
    private final Source source;

    private CoordinatorProxy(CoordinatorDataReceiver receiver, Source source) {
        this.receiver = receiver;
        this.source = source;
    }

    /** A coordinator answering from the receiver's data. */
    static TestCoordinator makeCoordinator(CoordinatorDataReceiver receiver) {
        return (TestCoordinator) Proxy.newProxyInstance(CoordinatorProxy.class.getClassLoader(), new Class<?>[] { TestCoordinator.class },
                new CoordinatorProxy(receiver, Source.COORDINATOR));
    }

    /** A metric controller answering from the receiver's data. */
    static MetricController makeMetricController(CoordinatorDataReceiver receiver) {
        return (MetricController) Proxy.newProxyInstance(CoordinatorProxy.class.getClassLoader(),
                new Class<?>[] { MetricController.class, com.obvelor.lisa.net.LisaServerObject.class }, new CoordinatorProxy(receiver, Source.METRICS_CONTROLLER));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        if (method.getDeclaringClass() == Object.class) {
            if ("equals".equals(name)) {
                return Boolean.valueOf(proxy == args[0]);
            } else if ("hashCode".equals(name)) {
                return Integer.valueOf(System.identityHashCode(proxy));
            }
            return source + " of local run " + receiver.getUniqueId();
        }
        return source == Source.COORDINATOR ? coordinator(name, args) : metrics(name, args);
    }

    private Object coordinator(String name, Object[] args) throws Exception {
        CoordinatorDataReceiver r = receiver;
        switch (name) {
        case "getName":
        case "getRunName":
            return r.getRunName() != null ? r.getRunName() : r.getUniqueId();
        case "getUniqueId":
            return r.getUniqueId();
        case "getLocator":
            return r.getLocator();
        case "getServiceName":
            return r.getCoordinatorServiceName();
        case "getClient":
            return new TestCoordinatorClient(r.getRegistryServiceName(), r.getUniqueId(), r.getLocator());
        case "getModelArchive":
            return r.getModelArchive();
        case "getRunInfo":
            return r.getRunInfo();
        case "getTestCase":
            return r.getTestCase();
        case "getStatus":
            return Integer.valueOf(r.getRunStatus());
        case "getStartTime":
            return Long.valueOf(r.getRunStartTime());
        case "getEstimatedEndTime":
            return Long.valueOf(r.getRunEstimatedEndTime());
        case "getActualTestTime":
            return Long.valueOf(r.getRunActualTestTime());
        case "getMetricController":
            return new MetricControllerClient(r.getMetricsServiceName());
        case "getCoordinatorServer":
        case "getParent":
            return null;
        case "setRunName":
            r.setRunName((String) args[0]);
            return null;
        case "addTestEventListener":
            r.getEventSupport().addListener((TestEventListener) args[0], (int[]) args[1]);
            return null;
        case "removeTestEventListener":
            r.getEventSupport().removeListener((TestEventListener) args[0]);
            return null;
        case "notifyOfRemoteEventListener":
            r.getEventSupport().notifyOfRemoteEventListener((String) args[0], (int[]) args[1]);
            return r.getUniqueId();
        case "updateRemoteEventListener":
            r.getEventSupport().updateRemoteEventListener((String) args[0], (int[]) args[1]);
            return null;
        case "removeRemoteEventListener":
            r.getEventSupport().removeRemoteEventListener((String) args[0]);
            return null;
        case "fireTestEvent":
            r.forwardEvent((TestEvent) args[0]);
            return null;
        case "fireTestEvents":
            for (TestEvent e : (TestEvent[]) args[0]) {
                r.forwardEvent(e);
            }
            return null;
        case "hasTestErrorFired":
            return Boolean.valueOf(r.getErrorEventCount() > 0);
        case "getErrorEventListSize":
            return Integer.valueOf(r.getErrorEventCount());
        case "monitorAlert":
            return Boolean.valueOf(r.isAlive());
        case "startTest":
        case "endTest":
        case "raiseException":
        case "destroy":
            r.queueCommand(Source.COORDINATOR, name, args);
            return null;
        default:
            throw new UnsupportedOperationException(name + " is not available for the run " + r.getUniqueId() + " in a workstation");
        }
    }

    private Object metrics(String name, Object[] args) throws Exception {
        CoordinatorDataReceiver r = receiver;
        switch (name) {
        case "getServiceName":
            return r.getMetricsServiceName();
        case "getClient":
            return new MetricControllerClient(r.getMetricsServiceName());
        case "getIntervalSize":
            return Integer.valueOf(r.getIntervalSize());
        case "getSampleRate":
            return Integer.valueOf(r.getSampleRate());
        case "isPaused":
            return Boolean.valueOf(r.isPaused());
        case "getMetricData":
            return r.getMetricData();
        case "getMSIList":
            return new ArrayList<MetricStatusInfo>(r.getMetricStatuses());
        case "getMetric":
            for (MetricStatusInfo msi : r.getMetricStatuses()) {
                if (args[0] != null && args[0].equals(msi.getName())) {
                    return msi;
                }
            }
            return null;
        case "monitorAlert":
            return Boolean.valueOf(r.isAlive());
        case "setIntervalSize":
        case "setSampleRate":
        case "setCollectTimeout":
        case "modifyScaleLive":
        case "startCollecting":
        case "pauseCollecting":
        case "stopCollecting":
            r.queueCommand(Source.METRICS_CONTROLLER, name, args);
            return null;
        default:
            throw new UnsupportedOperationException(name + " is not available for the metrics of the run " + r.getUniqueId() + " in a workstation");
        }
    }

    /** Copy of a list, for handing out. */
    static <T> List<T> copy(List<T> l) {
        return l == null ? new ArrayList<T>() : new ArrayList<T>(l);
    }
}
